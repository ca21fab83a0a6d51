/*
 * Merges the records of several member data sources into one fetch result that uses a single field
 * layout. During init the members are resolved from the comma-separated "unionOf" config.
 * Per-field "dsName.fieldName" overrides are recorded as renames, and unionFieldsConfig is built
 * either from an explicit "unionFields" list or by merging every member's fields and pruning them
 * by strategy. On fetch, execute fixes the operation's field list. executeFetch then sends one
 * request per member, or one SQL handler request for several SQL members, and passes nested unions
 * through processUnionDataSource. transformRecords maps member field names back to union names,
 * and Sets remove duplicate records while totalRows is corrected. Nested requests are linked
 * through the "unionParentRequest" and "unionDataSource" attributes, so field-list and rename
 * lookups can climb to the outermost union.
 */
package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnionDataSource extends BasicDataSource implements ProvidesAdditionalFields {

  protected static Logger log = new Logger(UnionDataSource.class.getName());

  /**
   * Member data sources in resolution order. Names pass through a HashSet first, so this is not
   * the written order, and the member at index 0 is the one buildUnionFieldsConfig uses as its
   * base.
   */
  protected List<BasicDataSource> unionOf = new ArrayList<BasicDataSource>();

  public List<BasicDataSource> getUnionOf() { return unionOf; }

  /**
   * Union field name to field config, kept in insertion order. Entries added through
   * addContributingDS carry a "_contributingDataSources" list; override entries from
   * applyUnionedFieldOverrides get that key only if buildUnionFieldsConfig later adds it.
   */
  protected Map<String, Map> unionFieldsConfig;
  
  /**
   * Copy of getFields() taken at the end of init, after the base class has set its fields up.
   */
  protected List<DSField> unionFields;

  /**
   * Member DS name to (union field name to member field name). For example, a field "total" with
   * unionOf "orders.amount,invoices.sum" yields orders→{total→amount} and invoices→{total→sum}.
   */
  protected Map<String, Map<String, String>> renamedFields = new HashMap<String, Map<String, String>>();

  /**
   * Replaced on every execute call; null means no explicit list, so getUnionFieldNames falls back
   * to the parent chain or to all fields.
   */
  protected List<String> operationUnionFields = null;

  /**
   * Handler built in executeFetch when more than one member is SQL; once it is set, the per-member
   * loop there skips every SQL member.
   */
  protected UnionDataSource sqlUnionDS;
  
  
  /**
   * Return a map of fields to add to DSResponses for this UnionDataSource.
   * <P>
   * Does not return FULL union fields set, but returns instead just the
   * union fields that are not identically present in the basicDS fields.
   */
  public Map<String, Map> getAdditionalFields() {
    // A union field counts as additional only if this DS does not declare it and it is not the
    // target of a rename registered under its first contributing data source.
    Map<String, Map> declaredFields = (Map<String, Map>) dsConfig.getMap("fields");
    Map<String, Map> additionalFields = new HashMap<String, Map>();
    Iterator<String> i = unionFieldsConfig.keySet().iterator();
    
    while (i.hasNext()) {
      String fieldName = i.next();
      Map unionField = unionFieldsConfig.get(fieldName);
      String dsName = getFirstContributingDS(unionField);
      
      if (declaredFields.get(fieldName) == null && getRenamedFieldConfig(dsName, unionField) == null) {
        additionalFields.put(fieldName, unionField);
      }
    }
    
    return additionalFields;
  }
  
  protected boolean allSql = false;

  public DSResponse execute(DSRequest req) throws Exception {
    // Computed before super.execute so that executeFetch, and every member request it builds, sees
    // the list for this operation.
    operationUnionFields = deriveOperationUnionFields(req);
    
    return super.execute(req);
  }
  
  public List<String> deriveOperationUnionFields(DSRequest req) throws Exception {
    // In union mode with a different union as parent, the parent's list wins whenever it has one;
    // otherwise this DS's own binding or config decides.
    if (req != null && Boolean.TRUE.equals(req.getAttribute("unionMode"))) {
      UnionDataSource parent = (UnionDataSource) req.getAttribute("unionDataSource");
      if (parent != null && parent != this) {
        // the parent's list is that of the request it runs, not of this member request
        DSRequest parentReq = (DSRequest) req.getAttribute("unionParentRequest");
        operationUnionFields = parent.deriveOperationUnionFields(parentReq != null ? parentReq : req);
        if (operationUnionFields != null) return operationUnionFields;
      }
    }

    // An operation binding takes precedence over the DS-level "unionFields"; a binding without
    // "unionFields" gives null even if the DS declares one.
    DataTypeMap op = getOperationBinding(req);

    if (op != null) {
	  String unionFieldsStr = op.getString("unionFields");
      if (unionFieldsStr != null) {
        operationUnionFields = new ArrayList<String>();
        // Entries are split on commas and trimmed, so "a, b ,c" gives [a, b, c].
        String[] work = unionFieldsStr.split(",");
        for (int i = 0; i < work.length; i++) operationUnionFields.add(work[i].trim());
      } else {
        operationUnionFields = null;
      }
    } else {
      String unionFieldsStr = getConfig().getString("unionFields");
      if (unionFieldsStr != null) {
        log.debug("DataSource-level unionFields delcaration found, applying it via 'operationUnionFields'");
        operationUnionFields = new ArrayList<String>();
        String[] work = unionFieldsStr.split(",");
        for (int i = 0; i < work.length; i++) operationUnionFields.add(work[i].trim());
      } else {
        operationUnionFields = null;
      }
    }

    return operationUnionFields;
  }
  
  /**
   * Members, renames and union field config are resolved from the raw config before the base init
   * runs.
   */
  public void init(Map theConfig, DSRequest dsRequest) throws Exception {
    initUnionDataSource(theConfig, dsRequest);
    super.init(theConfig, dsRequest);
    unionFields = new ArrayList<DSField>(this.getFields());
  }

  private void initUnionDataSource(Map theConfig, DSRequest dsRequest) throws Exception {
    // The "unionOf" entry must be present; it is cast to String and split directly.
    String[] unionDsNamesArr = ((String) theConfig.get("unionOf")).split(",");

    // Names written identically more than once are collapsed here.
    Set<String> unionDsNames = new HashSet<String>(Arrays.asList(unionDsNamesArr));

    for (String unionDsName : unionDsNames) {

      unionDsName = unionDsName.trim();

      DataSource workDs = null;
      // The request's cache is checked first; a manager lookup is cached so later lookups in the
      // same request reuse the instance.
      if (dsRequest != null)
        workDs = dsRequest.getCachedDataSourceInstance(unionDsName);
      if (workDs == null) {
        workDs = DataSourceManager.get(unionDsName);
        if (dsRequest != null) dsRequest.cacheDataSourceInstance(unionDsName, workDs);
      }
      // An unknown member ends initUnionDataSource at this point: later members are not added and
      // unionFieldsConfig stays unset.
      if (workDs == null) {
        log.warn("ERROR: \"union\" dataSource \"" + theConfig.get("ID")
                    + "\" specifies unknown dataSource \"" + unionDsName
                    + "\" in its \"unionOf\" property.  Bailing...");
        return;
      }

      unionOf.add((BasicDataSource) workDs);
    }

    String unionFieldsStr = (String) theConfig.get("unionFields");    
    unionFieldsConfig = new LinkedHashMap<String, Map>();
    
    // Overrides run first so that both paths below can see the override entries and the entries in
    // renamedFields.
    applyUnionedFieldOverrides(theConfig);
    
    if (unionFieldsStr != null) {
      
      // Fields declared on the union itself are matched before any member is consulted; such a
      // field is used as written, with the union's ID as its contributor.
      List<Map> fields = asList(theConfig.get("fields"));
      String[] unionFieldsArr = unionFieldsStr.split(",");
      
      for (int i = 0; i < unionFieldsArr.length; i++) {
        String unionFieldName = unionFieldsArr[i].trim();
        
        boolean skipDsLookup = false;
        
        for (int j = 0; j < fields.size(); j++) {
          Map workField = fields.get(j);
          
          if (unionFieldName.equals(workField.get("name"))) {
            // The first config for a name wins, so a name repeated in the list keeps its earlier
            // entry.
            if (!unionFieldsConfig.containsKey(workField.get("name"))) {
              addContributingDS(workField, (String) theConfig.get("ID"));
              unionFieldsConfig.put((String) workField.get("name"), workField);
            }
            
            skipDsLookup = true;
            break;
          }
        }
        
        // Otherwise the first member, in unionOf order, that has the field supplies the config; a
        // name found nowhere is left out.
        if (!skipDsLookup) {
          for (int j = 0; j < unionOf.size(); j++) {
            DSField workField = unionOf.get(j).getField(unionFieldName);
            if (workField != null) {
              if (!unionFieldsConfig.containsKey(workField.get("name"))) {
                // The member's own DSField object is stored and tagged here, not a copy.
                addContributingDS(workField, unionOf.get(j).getName());
                unionFieldsConfig.put(workField.getName(), workField);
              }
              
              break;
            }
          }
        }
      }
      
    } else {
      
      // Without an explicit list, all member fields are merged and then pruned by
      // defaultUnionFieldsStrategy.
      buildUnionFieldsConfig(theConfig);
      
      applyDefaultUnionFieldsStrategy(theConfig);
      
    }
  } 

  public void buildUnionFieldsConfig(Map theConfig) {
    // The first member's fields seed the map; a renamed field is stored under its union name, with
    // the union's ID as its contributor.
    List<DSField> work = unionOf.get(0).getFields();
    Map<String, Map> fields = unionFieldsConfig;

    for (int i = 0; i < work.size(); i++) {
      Map field = work.get(i);
      Map renamed = getRenamedFieldConfig(unionOf.get(0), field);
      if (renamed != null) {
        addContributingDS(renamed, (String) theConfig.get("ID"));
        fields.put((String) renamed.get("name"), renamed);
      } else {
        addContributingDS(field, unionOf.get(0).getName());
        fields.put((String) field.get("name"), field);
      }
    }

    for (int i = 1; i < unionOf.size(); i++) {
      work = unionOf.get(i).getFields();

      for (int j = 0; j < work.size(); j++) {
        Map otherField = work.get(j);
        Map renamed = getRenamedFieldConfig(unionOf.get(i), otherField);
        // A renamed member field is looked up under its union name so that it lines up with the
        // override entry.
        if (renamed != null) otherField = renamed;
        Map baseField = fields.get(otherField.get("name"));

        if (baseField == null) {
          addContributingDS(otherField, unionOf.get(i).getName());
          fields.put((String) otherField.get("name"), otherField);
        } else {

          // Types are compared after getSimpleBaseType reduction, not as raw strings.
          if (!getSimpleBaseType((String) baseField.get("type")).equals(
                      getSimpleBaseType((String) otherField.get("type")))) {
            log.warn("Building unionFieldsConfig for DataSource '" + theConfig.get("ID")
                        + "', field '" + baseField.get("name") + "' has type '"
                        + baseField.get("type") + "' in sub-DS '"
                        + ((List<String>) baseField.get("_contributingDataSources")).get(0)
                        + "', but type '" + otherField.get("type") + "' in sub-DS '"
                        + unionOf.get(i).getName() + "'. Removing field from the union");
            // After removal, a later member with the same name re-adds the field as new, with only
            // that member as its contributor.
            fields.remove(baseField.get("name"));
          } else {            
            addContributingDS(baseField, unionOf.get(i).getName());
          }

        }
      }
    }
  }
  
  /**
   * Creates the list lazily and skips null or repeated names, so each contributor appears once and
   * the list is never empty once created; index 0 is the first contributor.
   */
  public void addContributingDS(Map field, String dsName) {
    if (dsName == null) return;
    
    if (!field.containsKey("_contributingDataSources")) {
      field.put("_contributingDataSources", new ArrayList<String>());
    }
    
    List<String> work = (List<String>) field.get("_contributingDataSources");
    
    if (!work.contains(dsName)) {
      work.add(dsName);
    }
  }
  
  /**
   * Null when no contributor was ever recorded.
   */
  public String getFirstContributingDS(Map field) {
    if (!field.containsKey("_contributingDataSources")) return null;
    
    return ((List<String>) field.get("_contributingDataSources")).get(0);
  }
  
  public void applyDefaultUnionFieldsStrategy(Map theConfig) {
    String strategy = (String) theConfig.get("defaultUnionFieldsStrategy");
    // "all" keeps every field. Any other value drops fields that have one contributor, and
    // "intersect" also drops fields missing from any member. With 3 members, a field found in 2
    // survives "matching" but not "intersect"; an unrecognised name acts like "matching".
    if (strategy == null) strategy = "matching";
    
    if (strategy.equals("all")) return;
    
    Iterator<String> i = unionFieldsConfig.keySet().iterator();
    
    while (i.hasNext()) {
      Map fieldConfig = unionFieldsConfig.get(i.next());
      int dataSources = ((List) fieldConfig.get("_contributingDataSources")).size();
      if (dataSources == 1) {
        // strategy is intersect, matching, or shared - all of these strategies remove fields found in only one data source
        i.remove();
      } else if (dataSources < unionOf.size()) {
        if (strategy.equals("intersect")) i.remove();
      }
    }
  }
  
  public void applyUnionedFieldOverrides(Map theConfig) {
    List<Map> fields = null;

    // fields can be a field-keyed Map or a sequence of Maps
    if (theConfig.get("fields") instanceof Map) {
      fields = new ArrayList<Map>();
      Map fieldDef = (Map) theConfig.get("fields");
      Iterator i = fieldDef.keySet().iterator();
      while (i.hasNext()) {
        fields.add((Map) fieldDef.get(i.next()));
      }
    } else {
      fields = (List<Map>) theConfig.get("fields");
    }

    if (fields == null) return;

    for (int i = 0; i < fields.size(); i++) {
      Map field = fields.get(i);

      String fieldUnionOf = (String) field.get("unionOf");
      
      String unionedFieldType = null;
      
      boolean skip = false;
      
      if (fieldUnionOf != null) {
        // Splitting a string made only of commas, such as ",", yields zero parts and reaches the
        // malformed branch.
        String[] fqFieldNames = fieldUnionOf.split(",");
        
        if (fqFieldNames.length >= 1) {
          for (int j = 0; j < fqFieldNames.length; j++) {
            // "orders.amount" splits into [orders, amount]; both "amount" and "a.b.c" are
            // rejected.
            String[] work = fqFieldNames[j].trim().split("\\.");
            
            if (work.length != 2) {
              log.warn("Union DataSource '" + theConfig.get("ID") + "', field '" + field.get("name") +
                          "' declares the following sub-field in its 'unionOf' property: '" + fqFieldNames[j].trim() +
                          "'. This is not well-formed - must be of the form 'dsName.fieldName'.  Ignoring this field.");
              skip = true;
              break;
            }
            
            String dsName = work[0];
            String fldName = work[1];
            
            BasicDataSource validDs = null;
            
            for (int k = 0; k < unionOf.size(); k++) {
              if (unionOf.get(k).getName().equals(dsName)) {
                validDs = unionOf.get(k);
                break;
              }
            }
            
            if (validDs == null) {
              log.warn("Union DataSource '" + theConfig.get("ID") + "', field '" + field.get("name") +
                          "' declares the following sub-field in its 'unionOf' property: '" + fqFieldNames[j].trim() +
                          "', but dataSource '" + dsName + "' is not declared in the dataSource's 'unionOf' property. " +
                          "Ignoring this field.");
              skip = true;
              break;
            }
            
            // Each part must name a declared member and a field that member really has; any
            // failure skips the whole union field.
            if (!validDs.getFieldNames().contains(fldName)) {
              log.warn("Union DataSource '" + theConfig.get("ID") + "', field '" + field.get("name") +
                          "' declares the following sub-field in its 'unionOf' property: '" + fqFieldNames[j].trim() +
                          "', but dataSource '" + dsName + "' has no field named '" + fldName + "'.  Ignoring this field.");
              skip = true;
              break;
            }
            
            // A missing type is taken from the first referenced member field.
            if (field.get("type") == null) field.put("type", validDs.getField(fldName).get("type"));

            // The first part's type becomes the reference, and later parts must match it exactly
            // as strings. If the field declares its own type, that declared type is the reference.
            if (j == 0) {
              unionedFieldType = (String) field.get("type");
            } else {
              if (!unionedFieldType.equals(validDs.getField(fldName).get("type"))) {
                log.warn("Union DataSource '" + theConfig.get("ID") + "', field '" + field.get("name") +
                            "' declares the following sub-field in its 'unionOf' property: '" + fqFieldNames[j].trim() +
                            "', but that sub-field is not the same type as other sub-fields in the union." +
                            "  Omitting this unioned field.");
                skip = true;
                break;
              }
              
            }

            if (renamedFields.get(dsName) == null) renamedFields.put(dsName, new HashMap<String, String>());
            
            renamedFields.get(dsName).put((String) field.get("name"), fldName);
          }
          
          if (skip) continue;
          
          // Added only when every part passed validation.
          unionFieldsConfig.put((String) field.get("name"), field);
        } else {
          log.warn("Union DataSource '" + getName() + "', field '" + field.get("name") +
                      "' declares the 'unionOf' property, but it is not well-formed.  " +
                      "Must be of the form 'dsName.fieldName{,dsName.fieldName},...'. Ignoring this field.");          
        }
      }
    }
  }

  /**
   * Reverse lookup from a member field to the union field config it was renamed into. With
   * orders→{total→amount}, member field "amount" returns the config for "total".
   */
  public Map getRenamedFieldConfig(DataSource ds, Map field) {
    if (ds == null || field == null) return null;
    
    return getRenamedFieldConfig(ds.getName(), field);
  }
  
  public Map getRenamedFieldConfig(String dsName, Map field) {
    if (dsName == null || field == null) return null;
    
    Map<String, String> fieldRenames = renamedFields.get(dsName);
    
    if (fieldRenames == null) return null;
    
    Iterator<String> i = fieldRenames.keySet().iterator();
    while (i.hasNext()) {
      String unionFieldName = i.next();
      String subDsFieldName = fieldRenames.get(unionFieldName);

      // Linear scan over the member's renames; a match may still give null if the union field is
      // absent from unionFieldsConfig.
      if (field.get("name").equals(subDsFieldName)) {
        return unionFieldsConfig.get(unionFieldName);
      }
    }

    return null;
  }
  
  public DSField getRenamedField(DataSource ds, DSField field) {
    return getRenamedField(ds, field, null);
  }
  
  /**
   * Like getRenamedFieldConfig but returns this DS's DSField. When nothing matches locally, it
   * asks the parent union, with this DS as the member, so that renames declared on an outer union
   * apply.
   */
  public DSField getRenamedField(DataSource ds, DSField field, DSRequest req) {
    if (ds == null || field == null) return null;

    DSField renamed = null;

    Map<String, String> fieldRenames = renamedFields.get(ds.getName());
		
    if (fieldRenames != null) {
      Iterator<String> i = fieldRenames.keySet().iterator();
      while (i.hasNext()) {
        String unionFieldName = i.next();
        String subDsFieldName = fieldRenames.get(unionFieldName);

        if (field.getName().equals(subDsFieldName)) {
          renamed = getField(unionFieldName);
          break;
        }
      }
    }
    
    if (renamed == null && req != null && req.getAttribute("unionParentRequest") != null) {
      DSRequest unionParentRequest = (DSRequest) req.getAttribute("unionParentRequest");
      UnionDataSource unionParentDS = (UnionDataSource) unionParentRequest.getAttribute("unionDataSource");
      
      if (unionParentDS != null) renamed = unionParentDS.getRenamedField(this, field, unionParentRequest);
    }

    return renamed;
  }
	
  public String getOriginalFieldName(DataSource ds, String fieldName) {
    return getOriginalFieldName(ds.getName(), fieldName);
  }
	
  public String getOriginalFieldName(DataSource ds, String fieldName, DSRequest req) {
    return getOriginalFieldName(ds.getName(), fieldName, req);
  }

  public String getOriginalFieldName(String dsName, String fieldName) {
    return getOriginalFieldName(dsName, fieldName, null);
  }
	
  /**
   * Forward lookup from a union field name to a member field name, or null. If outer maps
   * inner→{total→x} and inner maps orders→{x→amount}, then inner resolving "total" for orders gets
   * "x" from outer and maps it to "amount".
   */
  public String getOriginalFieldName(String dsName, String fieldName, DSRequest req) {
    String original = null;
    if (renamedFields.get(dsName) != null) original = renamedFields.get(dsName).get(fieldName);

    // The parent chain is consulted only when there is no local rename or the rename is an
    // identity, and only when a request links to a parent.
    if ((original == null || original.equals(fieldName)) && req != null && req.getAttribute("unionParentRequest") != null) {
      DSRequest unionParentRequest = (DSRequest) req.getAttribute("unionParentRequest");
      UnionDataSource unionParentDS = (UnionDataSource) unionParentRequest.getAttribute("unionDataSource");

      if (unionParentDS != null) {
        original = unionParentDS.getOriginalFieldName(this, fieldName, unionParentRequest);
        
        if (original != null && renamedFields.get(dsName) != null) {
          String renamedAgain = renamedFields.get(dsName).get(original);
          if (renamedAgain != null) original = renamedAgain;
        }
      }
    }
		
    return original;
  }

  /**
   * Only keys are renamed and values pass through unchanged; these lookups get no request, so
   * parent-chain renames are not applied here.
   */
  public Object convertCriteria(Map inputCriteria, DataSource ds, DSRequest req) {
    if (req.getIsAdvancedCriteria(inputCriteria)) { 
      return convertAdvancedCriteria(inputCriteria, ds);
    }
    
    // handle new-style simple criteria
    Map result = new HashMap();
    Iterator iter = inputCriteria.keySet().iterator();
    while (iter.hasNext()) {
      String fieldName = (String) iter.next();
      String convertedFieldName = getOriginalFieldName(ds, fieldName);
      // Names without a rename keep their union name.
      if (convertedFieldName == null) convertedFieldName = fieldName;
      result.put(convertedFieldName, inputCriteria.get(fieldName));
    }
    return result;
  }

  public AdvancedCriteria convertAdvancedCriteria(Map inputCriteria, DataSource ds) {
    return AdvancedCriteria.fromCollections(convertCriterion(inputCriteria, ds));
  }
  
  /**
   * Only operator, _constructor, criteria, fieldName and value are carried over; nested criteria
   * lists are converted recursively.
   */
  private Map convertCriterion(Map criterion, DataSource ds) {
    Map convertedCriterion = new HashMap();
    convertedCriterion.put("operator", criterion.get("operator"));
    if (criterion.containsKey("_constructor"))
      convertedCriterion.put("_constructor", criterion.get("_constructor"));
    if (criterion.get("criteria") != null) {
      List criteria = (List) criterion.get("criteria");
      List convertedCriteria = new ArrayList();
      convertedCriterion.put("criteria", convertedCriteria);

      for (int i = 0; i < criteria.size(); i++) {
        convertedCriteria.add(convertCriterion((Map) criteria.get(i), ds));
      }
    } else {
      String fieldName = (String) criterion.get("fieldName");
      String convertedFieldName = getOriginalFieldName(ds, fieldName);
      convertedCriterion.put("fieldName", (convertedFieldName != null ? convertedFieldName : fieldName));
      convertedCriterion.put("value", criterion.get("value"));
    }
    return convertedCriterion;
  }

  public DSResponse executeFetch(DSRequest req) throws Exception {
    // Marks the request so that members receiving it as "unionParentRequest" can find this union.
    req.setAttribute("unionDataSource", this);
    List<Set> subLists = new ArrayList<Set>();
    int totalRecords = 0;
    
    int sqlCount = 0;
    for (int i = 0 ; i < unionOf.size(); i++) {
      if (isSQLDataSource(unionOf.get(i))) sqlCount++;
    }
    
    boolean usedSQLUnionDS = false;
    // With two or more SQL members, one handler built from a copy of this config, under the ID
    // plus "_sqlHandler", fetches for all of them and its records form one sub-set.
    if (sqlCount > 1) {
      Map sqlDsConfig = new HashMap(getConfig());
      sqlDsConfig.put("ID", getID() + "_sqlHandler");
      sqlDsConfig.put("_forceSQLUnionDataSource", true);
      sqlDsConfig.put("_unionDataSourceAllSql", false);
      
      sqlUnionDS = (UnionDataSource) DataSource.fromConfig(sqlDsConfig, new DSRequest());
      DSRequest workReq = createMemberDSRequest(sqlUnionDS, req);
      workReq.cacheDataSourceInstance(sqlUnionDS.getName(), sqlUnionDS);
      DSResponse sqlResp = workReq.execute();
	  subLists.add(new HashSet(sqlResp.getRecords()));
      totalRecords += (int) sqlResp.getTotalRows();
      usedSQLUnionDS = true;
      
    }

    for (int i = 0; i < unionOf.size(); i++) {
      BasicDataSource memberDs = unionOf.get(i);
      if (sqlUnionDS == null || !isSQLDataSource(memberDs)) {
        if (memberDs instanceof UnionDataSource) {
          // A nested union's request gets the criteria unconverted and no row range, but takes
          // this union's field list as its outputs.
          DSRequest subReq = new DSRequest(memberDs, "fetch");
          subReq.setCriteria(req.getCriteria());
          subReq.setTextMatchStyle(req.getTextMatchStyle());
          subReq.setAttribute("unionMode", true);
          subReq.setAttribute("unionDataSource", this);
          subReq.setAttribute("unionParentRequest", req);
          subReq.setOutputs(getUnionFieldNames(req));
          UnionDataSource unionDs = (UnionDataSource) memberDs;
          DSResponse subResp = unionDs.processUnionDataSource(unionDs, subReq);
          List<Map> recList = subResp.getRecords();
          totalRecords += (int) subResp.getTotalRows();
          Set<Map> recSet = recList == null ? new HashSet<Map>() : new HashSet<Map>(recList);
          // The Set merges records with equal map contents; 5 records with 4 distinct ones lower
          // the total by 1.
          if (recList != null && recSet.size() != recList.size()) totalRecords += (recSet.size() - recList.size());
          subLists.add(recSet);
        } else {
          DSRequest workReq = createMemberDSRequest(memberDs, req);
          DSResponse subResp = workReq.execute();
          List<Map> subList = subResp.getRecords();
          // Records from SQL members are not transformed here.
          if (!isSQLDataSource(memberDs)) {
            transformRecords(subList, memberDs, workReq);
          }
          totalRecords += (int) subResp.getTotalRows();
          Set<Map> recSet = new HashSet<Map>(subList);          
          if (recSet.size() != subList.size()) totalRecords += (recSet.size() - subList.size());
          subLists.add(recSet);
        }
      }
    }

    Set completeSet = new HashSet();
    int listSize = 0;
    for (int i = 0; i < subLists.size(); i++) {
      listSize += subLists.get(i).size();
      completeSet.addAll(subLists.get(i));
    }

    // Each member's set is already free of duplicates, so listSize exceeds completeSet.size() only
    // when a record came back from more than one member. The step below then takes those
    // duplicates off the members' totals. Sets of 3 and 4 sharing one record give listSize 7,
    // completeSet 6 and one record less in totalRecords.
    if (listSize != completeSet.size()) {
      // adjust overall totalRows if we've had to remove duplicates in the union operation
      totalRecords -= (listSize - completeSet.size());
    }

    subLists = null;
    List completeList = new ArrayList(completeSet);
    completeSet = null;
    DSResponse resp = new DSResponse(completeList);

    resp.setTotalRows(totalRecords);
    // The end row counts the merged records; a start of 20 with 15 records gives 35.
    resp.setStartRow(req.getStartRow());
    resp.setEndRow(req.getStartRow() + completeList.size());

    // allow manual pagination if requested
    req.applyManualSort(resp, true);

    // This status is set only when the SQL union handler ran and the RPCManager carries that flag.
    if (usedSQLUnionDS && Boolean.TRUE.equals(req.getRPCManager().getAttribute("notifySQLUnionDSFlag"))) {
      resp.setStatus(99);
    }

    return resp;
  }
  
  /**
   * A leading "-" marks a descending sort, so "-name" becomes {fieldName: name, descending: true}.
   */
  protected List<Map> normalizeSortBy(DSRequest req) {
    List<Map> normalized = new ArrayList();
    List inboundSortBy = req.getSortByFields();

    inboundSortBy = getSortByFields(inboundSortBy);
    Iterator i = inboundSortBy.iterator();
    while (i.hasNext()) {
      String field = (String) i.next();
      boolean desc = false;
      if (field.startsWith("-")) {
        field = field.substring(1);
        desc = true;
      }
      Map sortSpec = new HashMap();
      sortSpec.put("fieldName", field);
      sortSpec.put("descending", desc);
      normalized.add(sortSpec);
    }
    return normalized;
  }

  /**
   * Precedence: this DS's non-empty operation list, then the outermost union reached through the
   * parent requests, then all of this DS's field names. An empty list counts as absent.
   */
  public List<String> getUnionFieldNames(DSRequest parentDsRequest) {
    if (operationUnionFields != null && operationUnionFields.size() > 0) {
      return operationUnionFields;
    }
    
    if (parentDsRequest != null && parentDsRequest.getAttribute("unionParentRequest") != null) {
      DSRequest nextRequest = (DSRequest) parentDsRequest.getAttribute("unionParentRequest");
      UnionDataSource nextDs = (UnionDataSource) nextRequest.getAttribute("unionDataSource");
      
      if (nextDs != null) return nextDs.getUnionFieldNames(nextRequest);
    }

    return getFieldNames();
  }
  
  /**
   * Always defers to the outermost union in the chain, so field definitions come from the top.
   */
  public DSField getUnionField(String fieldName, DSRequest parentDsRequest) {
    if (parentDsRequest != null && parentDsRequest.getAttribute("unionParentRequest") != null) {
      DSRequest nextRequest = (DSRequest) parentDsRequest.getAttribute("unionParentRequest");
      UnionDataSource nextDs = (UnionDataSource) nextRequest.getAttribute("unionDataSource");

      if (nextDs != null) return nextDs.getUnionField(fieldName, nextRequest);
    }

    return getField(fieldName);
  }

  /**
   * Fetches every member of thisUnionDs into one Set. This method is called on thisUnionDs with a
   * nested union as the argument, so each level recurses with the child as thisUnionDs.
   */
  protected DSResponse processUnionDataSource(UnionDataSource thisUnionDs, DSRequest parentDsRequest) throws Exception {
    Set<Map> result = new HashSet();
    int prev;
    int totalRows = 0;
    
    for (BasicDataSource subDs : thisUnionDs.getUnionOf()) {
      if (subDs instanceof UnionDataSource) {
        DSRequest dummyReq = new DSRequest(subDs, "fetch");
        dummyReq.setAttribute("unionMode", true);
        dummyReq.setAttribute("unionDataSource", thisUnionDs);
        dummyReq.setAttribute("unionParentRequest", parentDsRequest);

        UnionDataSource subUnionDs = (UnionDataSource) subDs;

        DSResponse subResp = thisUnionDs.processUnionDataSource(subUnionDs, dummyReq);
        totalRows += (int) subResp.getTotalRows();
        
        // The recursive call builds its response from a Set, which is why the data is cast back to
        // one.
        Set<Map> subList = (Set<Map>) subResp.getData();
        thisUnionDs.transformRecords(subList, subUnionDs, dummyReq);
        
        prev = result.size();
        result.addAll(subList);
        // A shortfall in Set growth lowers the total. For example, 10 records plus 6 new ones with
        // 2 already present gives 14, so the total drops by 2.
        if (result.size() != prev + subList.size()) totalRows += (result.size() - (prev + subList.size()));
      } else {
        
        DSRequest subReq = thisUnionDs.createMemberDSRequest(subDs, parentDsRequest);

        DSResponse subResp = subReq.execute();
        totalRows += (int) subResp.getTotalRows();
        
        List subList = subResp.getRecords();
        if (!isSQLDataSource(subDs)) {
          thisUnionDs.transformRecords(subList, subDs, subReq);
        }

        prev = result.size();
        result.addAll(subList);
        if (result.size() != prev + subList.size()) totalRows += (result.size() - (prev + subList.size()));        
      }
    }
       
    DSResponse resp = new DSResponse(result);
    resp.setDataSource(thisUnionDs);
    resp.setTotalRows(totalRows);
    resp.setStartRow(parentDsRequest.getStartRow());
    long endRow = parentDsRequest.getEndRow();
	// A requested end row inside the fetched range is kept; otherwise the end row is the start
	// plus the count. Start 0 with 100 records keeps 75, while an end row of -1 or 200 gives 100.
	if (endRow >= 0 && endRow <= (parentDsRequest.getStartRow() + result.size())) {
      resp.setEndRow(parentDsRequest.getEndRow());
    } else {
	  resp.setEndRow(parentDsRequest.getStartRow() + result.size());
	}
    return resp;
  }

  protected DSRequest createMemberDSRequest(BasicDataSource memberDs, DSRequest parentReq) {
    DSRequest workReq = new DSRequest(memberDs, "fetch");

    // Advanced criteria are taken from a copy of the raw map; simple criteria come from
    // getCriteria.
    Map rawCriteria = new HashMap((Map) parentReq.getRawCriteria());

    workReq.setCriteria(parentReq.getIsAdvancedCriteria() ? rawCriteria : parentReq.getCriteria());

    try {
      // Pre-aggregation runs on union field names before they are converted below. On failure the
      // request keeps its earlier criteria and continues.
      workReq.setCriteria(parentReq.getPreAggregationCriteria(workReq.getCriteria()));
    } catch (Exception e) {
      log.warn("Caught exception trying to derive pre-aggregation criteria for a UnionDataSource member DS.  The UnionDS is "
                       + parentReq.getDataSourceName() + ", the member DS is " + memberDs.getID() + ". Continuing anyway - results may not be as expected.  The criteria map that failed is: "
                       + rawCriteria + ".  The error was: " + e.getMessage());
    }

    // Renaming runs last so that the member receives its own field names.
    workReq.setCriteria(convertCriteria(workReq.getCriteria(), memberDs, workReq));
    if (!parentReq.getIsAdvancedCriteria())
      workReq.setTextMatchStyle(parentReq.getTextMatchStyle());
    // Every member gets the same outputs and the same row window as the parent.
    workReq.setOutputs(getUnionFieldNames(parentReq));
    
    workReq.setStartRow(parentReq.getStartRow());
    workReq.setEndRow(parentReq.getEndRow());
    
    workReq.setAttribute("enforceOutputsFieldOrder", true);
    workReq.setAttribute("unionMode", true);
    workReq.setAttribute("unionDataSource", this);
    workReq.setAttribute("unionParentRequest", parentReq);

    return workReq;
  }

  public boolean canJoinIncludedFields() { return true; }

  public boolean isSQLDataSource(DataSource ds) {
    // Null is treated as not SQL.
    return ds == null ? false : ds.isSQLDataSource();
  }

  /**
   * Changes the records in place and returns the same Set.
   */
  protected Set<Map> transformRecords(Set<Map> records, DataSource ds, DSRequest req) {
    transformRecords(records.iterator(), ds, req);
    return records;
  }

  protected List<Map> transformRecords(List<Map> records, DataSource ds, DSRequest req) {
    transformRecords(records.iterator(), ds, req);
    return records;
  }

  /**
   * For each union field, a renamed value moves from the member key to the union key, and a
   * missing key is filled with null; then only union fields are kept. With orders {total→amount}
   * and union fields [id, total], {amount:5, id:1, extra:2} becomes {id:1, total:5}.
   */
  protected void transformRecords(Iterator<Map> i, DataSource ds, DSRequest req) {
    while (i.hasNext()) {
      Map record = i.next();
      Iterator<String> j = (getUnionFieldNames(req)).iterator();

      while (j.hasNext()) {
        String fieldName = j.next();
        String originalName = getOriginalFieldName(ds, fieldName, req);
			
        if (!fieldName.equals(originalName) && originalName != null) {
          record.put(fieldName, record.get(originalName));
          record.remove(originalName);
        } else if (!record.containsKey(fieldName)) {
          // if needed, pre-fill null values for union fields not retrieved
          record.put(fieldName, null);
        }
      }
      // a member that does not honour the request's outputs: fields outside the union are dropped
      record.keySet().retainAll(getUnionFieldNames(req));
    }
  }
}
