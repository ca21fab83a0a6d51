/*
 * Ant task that builds a path from the global config's web root plus its isomorphic root-relative
 * path, and sets the named project property to "true" only if that path exists, leaving it unset
 * otherwise.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class WebRootExistsTask extends Task {

    private static Logger log = new Logger(WebRootExistsTask.class.getName());

    /**
     * Name of the project property to set; Ant fills it from the task's propertyName attribute
     * through the setter.
     */
    private String propertyName;

    public void execute()
    throws BuildException {

        Config config = Config.getGlobal();
        // Initializes the global config when none exists yet; a failure there aborts the build.
        if (config == null) {
            try {
                config = Config.initGlobalConfig();
            } catch (Exception ex) {
                throw new BuildException("Failed to initialize configuration.", ex);
            }
        }

        String webRoot = config.getPath("webRoot");
        // The autodetect marker resolves to a "war" directory under the project's base directory.
        if ("__AUTODETECT__".equals(webRoot))
            webRoot = getProject().getBaseDir().getAbsolutePath() + File.separator + "war";

        webRoot = webRoot + File.separator + config.getPath("isomorphicPathRootRelative");
        log.info( "Testing web root: " + webRoot );
        
        File markerFile = new File(webRoot);

        try {
            markerFile = markerFile.getAbsoluteFile();
        } catch (Exception ex) {
            // Ignore -- probably not fatal
        }

        if (markerFile.exists())
            getProject().setProperty(propertyName, "true");
    }

    //
    // GETTER/SETTERS
    // ========================================================================

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

}
