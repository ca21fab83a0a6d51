/*
 * Creates, activates, validates and retires pooled DataSource instances keyed by DataSource name.
 * makeObject counts the call and delegates to makeUnpooledObject, which looks the name up with
 * DataSource.forName using the request stored for the current thread by setDSRequest, binds the
 * result to that thread and, under thread-local config, marks it uncacheable. activateObject and
 * passivateObject bracket each use, and passivateObject throws for instances not cacheable across
 * sandboxes. validateObject rejects stale instances only when datasources.enableUpToDateCheck is
 * on, destroyObject clears state, and failed lookups can be remembered so they are not retried.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCKeyedPoolableObjectFactory;

import java.util.HashSet;
import java.util.Set;

public class PoolableDataSourceFactory extends ISCKeyedPoolableObjectFactory {

        private static Logger log = new Logger(PoolableDataSourceFactory.class.getName());
        private static Config config = Config.getGlobal();
        private boolean enableUpToDateCheck = false;
        /**
         * Holds a request per thread so makeUnpooledObject can pass it to DataSource.forName; it
         * must be set on the creating thread beforehand, and removeDSRequest clears it so a later
         * task on a reused thread does not see an old request.
         */
        private ThreadLocal<DSRequest> dsRequest = new ThreadLocal();

    public void setDSRequest(DSRequest value) {
        dsRequest.set(value);
    }

    public void removeDSRequest() {
        dsRequest.remove();
    }

        @Override
        public IPoolableObjectFactory newInstance(Object key) throws Exception{
        return new PoolableDataSourceFactory();
    }

        PoolableDataSourceFactory(){
        // Both lookups read the same key; the second uses a null default to tell an absent setting
        // from an explicit one. An explicit true gives true, and an absent key gives null, which
        // falls back to globalCheckEnabled and its default of false.
        boolean globalCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", false);
                Boolean thisCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", null);
        enableUpToDateCheck = ((thisCheckEnabled != null && thisCheckEnabled) || (thisCheckEnabled == null && globalCheckEnabled));
        }
                
        public void activateObject(Object key, Object obj) throws Exception{
                numActivateObjectCalls++;
        if (obj != null) {
            DataSource ds = (DataSource)obj;
            // Resets the cleared flag and ties the instance to the borrowing thread before it is
            // used.
            ds.setStateCleared(false);
            ds.activateOnThread(Thread.currentThread());
                log.debug("Activated DataSource "+(ds==null ? "null" : ds.getInstanceId()) + " of type '" + key + "' with hashCode '" + (ds==null ? "null" : ds.hashCode()) + "'");
        }
        }

        @Override
        public void destroyObject(Object key, Object obj) throws Exception {
                // A null object, as makeUnpooledObject can return, is ignored and not counted.
                if(obj==null) return;
                numDestroyObjectCalls++;
                DataSource ds = (DataSource)obj;
                ds.clearState();
        }

        /**
         * Names whose lookup returned null; filled only while datasource.cacheFailedLookups is
         * true and never emptied, so such a name keeps returning null from this factory.
         */
        private Set unknownDataSources = new HashSet();
        
        @Override
        public Object makeUnpooledObject(Object key) throws Exception {
            if(unknownDataSources.contains(key)) {
                    log.debug("makeUnpooledObject was asked for DataSource '"+key+"', which we have already looked for and not found - bailing");
                                return null;
                            }
                // The stored request for this thread, or null if setDSRequest was not called on
                // it, is passed to the lookup.
                DataSource ds = DataSource.forName(key.toString(), dsRequest.get());
                            if(ds != null){
                    ds.setStateCleared(false);
                    ds.activateOnThread(Thread.currentThread());
                                    // with thread-local config in effect, the DS is not cacheable
                                    if (config.threadLocalInEffect()) {
                                        // A DataSource built while thread-local config applies is
                                        // marked not cacheable, since it was built under that
                                        // thread's settings.
                                        ds.setIsCacheable(false);
                                    }
                    log.debug("Created DataSource "+(ds==null ? "null" : ds.getInstanceId()) + " of type '" + key + "' with hashCode '" + (ds==null ? "null" : ds.hashCode()) + "' and assigned it to thread " + Thread.currentThread().getName());
                } else {
                    log.debug("Tried to create DataSource  of type '" + key + "' but null was returned");
                    if(config.getBoolean("datasource.cacheFailedLookups", false))  //disabled by default
                    {
                                        unknownDataSources.add(key);
                            }
                }
            return ds;
            }

        @Override
        public Object makeObject(Object key) throws Exception {
                       	// Counts the call, then creates through the same path as an unpooled
                       	// request, so the result may be null.
                       	numMakeObjectCalls++;
			DataSource ds = (DataSource)makeUnpooledObject(key);
			log.debug("Created DataSource "+(ds==null ? "null" : ds.getInstanceId()) + " of type '" + key + "' with hashCode '" + (ds==null ? "null" : ds.hashCode()) + "' in the pooling flow");
                        return ds;
        }

        public void passivateObject(Object key, Object obj) throws Exception {
                if(obj==null) return;
                numPassivateObjectCalls++;
                DataSource ds = (DataSource)obj;
                ds.passivate();
                // A DataSource that is not cacheable across sandboxes has already been passivated,
                // but the exception signals that it should be discarded; the message names the
                // key.
                if (!ds.isCacheableAcrossSandboxes()) {
                    String message = "Discarding non-cacheable DataSource of type '" + key.toString()+"'";
                log.debug(message);
                    throw new Exception(message);
                }
                log.debug("Cleared and passivated DataSource "+(ds==null ? "null" : ds.getInstanceId()) + " of type '" + key + "' with hashCode '" + (ds==null ? "null" : ds.hashCode()) + "'");
        }

        public boolean validateObject(Object key, Object obj) {
                numValidateObjectCalls++;
                // Null counts as valid, matching the null handling of the other callbacks.
                if(obj==null) return true;
                DataSource ds = (DataSource)obj;
                // The setting is read from config on each call, so a change applies to the next
                // validation.
                boolean checkEnabled = config.getBoolean("datasources.enableUpToDateCheck", false);
                boolean stale;
                // Diagnostic output for two specific DataSources
                String dsName = key.toString();
                // Diagnostics for these two keys go to the log, standard output and standard
                // error.
                if (dsName.equals("HotSwapXMLCacheTest") || dsName.equals("MultiHotSwapTest2")) {
                    Object directGet = config.get("datasources.enableUpToDateCheck");
                    boolean tlInEffect = config.threadLocalInEffect();
                    String msg = "VALIDATE " + dsName + ": getBoolean=" + checkEnabled + ", directGet=" + directGet + ", threadLocal=" + tlInEffect;
                    log.warn(msg);
                    System.out.println(">>> " + msg);
                    System.err.println(">>> " + msg);
                }
                // With the check off, every instance passes; with it on, isStale decides.
                if(checkEnabled) {
                    stale = ds.isStale();
                } else {
                    // Config option not enabled
                    return true;
                }
            if (stale) {
                log.debug("Discarding stale DataSource of type '" + key.toString()+"'");
            }
            return !stale;
        }
}
