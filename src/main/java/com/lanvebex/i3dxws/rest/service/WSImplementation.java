/*
 * Serves REST operations on business objects (bus), relationships (rel) and paths: single and bulk
 * deletion, pattern queries, lifecycle commands run through MQLCommand, patch-style updates, bulk
 * fetches and graph expansion. Each operation answers with a SubResponse holding a status and,
 * where there is one, a JSON body. Each query helper opens a transaction only when the Context has
 * none active, and commits it in a finally block after closing its iterator and query. Every JSON
 * object is filled by one generic routine that reads through a GenericDataAccessor, with one small
 * adapter each for bus, rel and path select results. Bulk operations group ids into batches of
 * BULK_SIZE per database call, and expansion first builds a map of ExpandNode objects in one pass,
 * then writes a nested JSON tree recursively from the root.
 */
package com.lanvebex.i3dxws.rest.service;

import com.lanvebex.i3dxws.rest.service.WSConstants.MetaType;
import com.lanvebex.platform.restServices.DiscoveryServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQuery.QueryKind;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Every method here is static; the only shared state is the logger and the batch-size constant.
 */
class WSImplementation {
  /**
   * One node of an expansion graph: a business object with its selected data, plus the
   * relationships that were reached from it, split by whether this object is the from end or the
   * to end of each.
   */
  private static class ExpandNode {
    BusinessObjectWithSelect _bus;

    /**
     * Relationships on which this node is the from end; stays null until the first one is added,
     * so readers must test for null.
     */
    RelationshipWithSelectList _fromrel;

    /**
     * Relationships on which this node is the to end; null until the first one is added.
     */
    RelationshipWithSelectList _torel;

    ExpandNode(BusinessObjectWithSelect bus) {
      _bus = bus;
    }

    protected BusinessObjectWithSelect getBus() {
      return _bus;
    }

    protected RelationshipWithSelectList getToRel() {
      return _torel;
    }

    protected RelationshipWithSelectList getFromRel() {
      return _fromrel;
    }

    /**
     * The from flag is true when this node is the relationship's from end; the matching list is
     * created on first use, which is why getFromRel and getToRel can return null.
     */
    protected void addrel(RelationshipWithSelect rel, boolean from) {
      if (from) {
        if (_fromrel == null) {
          _fromrel = new RelationshipWithSelectList();
        }
        _fromrel.add(rel);
      } else {
        if (_torel == null) {
          _torel = new RelationshipWithSelectList();
        }
        _torel.add(rel);
      }
    }
  }

  /**
   * Lets genericSetSelectableOnJSon read select keys and values from bus, rel or path results
   * without knowing which of the three it has.
   */
  private interface GenericDataAccessor {
    StringList getSelectDataList(String k);
    List<String> getSelectKeys();
  }
  
  private static XLogger _logger = XLoggerFactory.getXLogger(WSImplementation.class);
  /**
   * Number of ids sent in each bulk database call by bulkDelete and buildResponseForBulkFetch;
   * also the initial capacity of their batch containers.
   */
  private static final int BULK_SIZE = 60;

  /**
   * Issues a DELETE request on the resource in a unique repository.
   * 
   * @param context
   *          The DB Context whom to issue the deletion
   * @param metaType
   *          Meta type of the resource to be deleted (bus, rel or path)
   * @param id
   *          Id of the resource to be deleted
   * @return A {@link SubResponse} depending on the situation.
   * @throws MatrixException
   */
  static SubResponse delete(final Context context, final String metaType, final String id) throws MatrixException {
    // MetaType.build is given NOT_FOUND as the status to use for a meta type string it cannot map,
    // so an unknown segment in a delete URL maps to 404.
    switch (MetaType.build(metaType, Response.Status.NOT_FOUND)) {
    case bus:
      // Existence is tested first so that an unknown business object id answers 404 and remove is
      // only called on an object that exists.
      final BusinessObject bus = new BusinessObject(id);
      if (!bus.exists(context)) {
        return new SubResponse(Response.Status.NOT_FOUND);
      }
      bus.remove(context);
      return new SubResponse(Response.Status.NO_CONTENT);

    case rel:
      // The relationship is looked up by id with an empty select list; an empty result means the
      // id is unknown and answers 404, otherwise the single element found is removed.
      final RelationshipWithSelectList relws = Relationship.getSelectRelationshipData(context, new String[] { id }, new StringList());
      if (relws.isEmpty()) {
        return new SubResponse(Response.Status.NOT_FOUND);
      }
      relws.firstElement().remove(context);
      return new SubResponse(Response.Status.NO_CONTENT);

    case path:
      // Paths follow the same rule as relationships: empty lookup answers 404, otherwise the first
      // element is removed and 204 is returned.
      final PathWithSelectList pathws = Path.getSelectPathData(context, new String[] { id }, new StringList());
      if (pathws.isEmpty()) {
        return new SubResponse(Response.Status.NOT_FOUND);
      }
      pathws.firstElement().remove(context);
      return new SubResponse(Response.Status.NO_CONTENT);

    default:
      // Reached only for a MetaType constant other than bus, rel and path; the caller then
      // receives null instead of a SubResponse.
      return null;
    }
  }

  /**
   * Deletes in bulk the resources whose URLs are listed in the input.
   * 
   * @param context
   *          The DB Context whom to issue the deletions
   * @param in
   *          The JSON object holding the "urls" array of the resources to delete
   * @param vendorSuffix
   *          Unused
   * @return A {@link SubResponse} depending on the situation.
   * @throws MatrixException
   */
  static SubResponse bulkDelete(final Context context, final JsonObject in, final String vendorSuffix) throws MatrixException {
    // Every URL in the "urls" array is turned into a prefixed database id, and all ids, whatever
    // their meta type, are removed through BusinessObject.remove in batches.
    final JsonArray lLocations = in.getJsonArray("urls");
    final List<String> lIds = new ArrayList<>(BULK_SIZE);
    String[] lIdBuffer = null;

    // A non-string entry throws a 400 WebApplicationException mid-loop; batches already removed
    // before that entry stay removed.
    for (Iterator<JsonValue> lIterator = lLocations.iterator(); lIterator.hasNext();) {
      final JsonValue lAnyValue = lIterator.next();
      if (lAnyValue.getValueType() != ValueType.STRING) {
        throwResponse(Response.Status.BAD_REQUEST, "unexpected value type in resources array: " + lAnyValue.getValueType());
      }
      final String lLocation = ((JsonString) lAnyValue).getString();

      // get object id
      int i = lLocation.lastIndexOf('/');
      // For "/resources/bus/1234", i is the slash before "1234" and the id is "1234"; a URL with
      // no slash, or one ending in a slash, is rejected with 400.
      if ((i < 0) || (i == (lLocation.length() - 1))) {
        throwResponse(Response.Status.BAD_REQUEST, "Invalid URI: " + lLocation);
      }
      final String lObjId = lLocation.substring(i + 1);

      // get MetaType
      int j = lLocation.lastIndexOf('/', i - 1);
      if ((j < 0) || (i == (i - 1))) {
        throwResponse(Response.Status.BAD_REQUEST, "Invalid URI: " + lLocation);
      }

      // build id for database
      final MetaType lMT = MetaType.build(lLocation.substring(j + 1, i), Response.Status.BAD_REQUEST);

      // The meta type's prefix is joined to the raw id, which lets ids of all three kinds share
      // one list and one remove call.
      lIds.add(lMT.getPrefix() + lObjId);

      // remove the current batch once bulk size has been reached
      if (lIds.size() >= BULK_SIZE) {
        if (lIdBuffer == null) {
          lIdBuffer = new String[BULK_SIZE];
        }
        BusinessObject.remove(context, lIds.toArray(lIdBuffer), true);
        lIds.clear();
      }
    }

    // Removes whatever is left: with 130 URLs, two batches of 60 went out in the loop and this
    // call removes the last 10; with an exact multiple of 60 it is called with an empty array.
    BusinessObject.remove(context, lIds.toArray(new String[lIds.size()]), true);
    return new SubResponse(Response.Status.NO_CONTENT);
  }

  /**
   * Runs a pattern query for the meta type named in the request and returns
   * {"url_prefixes":{"p1":baseURL},"results":[...]}, where each result carries its select data and
   * a "p1:"-relative URL.
   */
  public static SubResponse query(final Context context, final String pathInfo, String metaType, String busType, String busName,
      String busRevision, String vault, List<String> selects, final String where, final List<String> orderBy, final Integer limit,
      final String pathCondition, final List<String> pathCriteria, final Boolean useDefaultSelectables) throws MatrixException {

    // Missing type, name, revision and vault patterns become the "*" wildcard, so an omitted
    // parameter matches any value.
    if (busType == null) {
      busType = "*";
    }

    if (busName == null) {
      busName = "*";
    }

    if (busRevision == null) {
      busRevision = "*";
    }

    if (vault == null) {
      vault = "*";
    }

    // A requested "url" select is dropped because every result already gets a "url" key; both
    // spellings are removed from the caller's own list, which is modified in place.
    if (null != selects && (selects.contains("URL") || selects.contains("url"))) {
      selects.remove("URL");
      selects.remove("url");
    }

    // baseURL is pathInfo up to the last occurrence of the meta type, so "/resources/bus" with
    // metaType "bus" gives "/resources/".
    String baseURL = pathInfo.substring(0, pathInfo.lastIndexOf(metaType));

    JsonBuilderFactory factory = Json.createBuilderFactory(null);
    JsonObjectBuilder builder = factory.createObjectBuilder();

    JsonArrayBuilder results = factory.createArrayBuilder();

    MetaType metaTypeEnumValue = MetaType.build(metaType, Response.Status.NOT_FOUND);
    switch (metaTypeEnumValue) {
    case bus:
      results = getQueryResultForBus(context, metaType, busType, busName, busRevision, vault, limit, where, selects, orderBy, useDefaultSelectables, results);
      break;

    case rel:
      // For rel and path queries the busType argument carries the relationship or path type
      // pattern, and name and revision are not used.
      results = getQueryResultForRel(context, metaType, busType, vault, limit, where, selects, orderBy, useDefaultSelectables, results);
      break;

    case path:
      // Conditions validation only for path case
      if (null != pathCondition && null != pathCriteria && pathCriteria.size() > 0 && !WSConstants.PATH_CONDITIONS.contains(pathCondition)) {
        _logger.warn("Invalid request received : pathCondition : {} doesn't exist ! ", pathCondition);
        throwResponse(Response.Status.BAD_REQUEST, "Invalid request received : pathCondition : " + pathCondition + " doesn't exist ! ");
      }
      results = getQueryResultForPath(context, metaType, busType, vault, limit, where, selects, orderBy, useDefaultSelectables, pathCondition, pathCriteria, results);
      break;

    default:
    }

    // Assemble the url prefix and the results; every result URL uses the p1 prefix.
    JsonObjectBuilder query_results_json = builder.add("url_prefixes", factory.createObjectBuilder().add("p1", baseURL)).add("results", results);

    return new SubResponse(Response.Status.OK, query_results_json.build());
  }

  public static SubResponse approve(final Context context, final String url, final String id, final String signature, final String comment,
      final List<String> select) throws MatrixException {
    // A null signature answers 400 before the object is looked up or any command runs.
    if (signature == null) {
      _logger.warn("Got null signature");
      return new SubResponse(Response.Status.BAD_REQUEST);
    }

    final String command;
    // Arguments fill the $n placeholders in order: $1 is the object id, $2 the signature and $3
    // the comment, which is bound only when present.
    final List<String> args = new ArrayList<>();
    args.add(id);
    args.add(signature);

    if (comment == null) {
      command = "approve bus $1 signature $2";
    } else {
      command = "approve bus $1 signature $2 comment $3";
      args.add(comment);
    }
    return runCmdOnBo(context, url, id, command, args, select);
  }

  public static SubResponse unsign(final Context context, final String url, final String id, final String signature, final String comment,
      final List<String> select) throws MatrixException {
    // Same rule as approve: no signature gives 400 with no database access.
    if (signature == null) {
      _logger.warn("Got null signature");
      return new SubResponse(Response.Status.BAD_REQUEST);
    }

    final String command;
    // Bound the same way as approve, with the comment as $3 only when one is given.
    final List<String> args = new ArrayList<>();
    args.add(id);
    args.add(signature);

    if (comment == null) {
      command = "unsign bus $1 signature $2";
    } else {
      command = "unsign bus $1 signature $2 comment $3";
      args.add(comment);
    }
    return runCmdOnBo(context, url, id, command, args, select);
  }

  public static SubResponse promote(final Context context, final String url, final String id, final List<String> select) throws MatrixException {
    // The id is both the placeholder value for $1 and the object that runs and reports the
    // command.
    return runCmdOnBo(context, url, id, "promote bus $1", Collections.singletonList(id), select);
  }

  public static SubResponse demote(final Context context, final String url, final String id, final List<String> select) throws MatrixException {
    return runCmdOnBo(context, url, id, "demote bus $1", Collections.singletonList(id), select);
  }

  public static SubResponse reserve(final Context context, final String url, final String id, final String user, final String comment,
      final List<String> select) throws MatrixException {
    // Placeholders are numbered from args.size() right after each add, so optional parts always
    // get consecutive numbers.
    final StringBuilder command = new StringBuilder();
    final List<String> args = new ArrayList<>();

    args.add(id);
    command.append("mod bus $" + args.size());
    command.append(" reserve");

    // With only a comment given the command is "mod bus $1 reserve comment $2"; with both it is
    // "mod bus $1 reserve user $2 comment $3".
    if (user != null) {
      args.add(user);
      command.append(" user $" + args.size());
    }
    if (comment != null) {
      args.add(comment);
      command.append(" comment $" + args.size());
    }

    return runCmdOnBo(context, url, id, command.toString(), args, select);
  }

  public static SubResponse unreserve(final Context context, final String url, final String id, final List<String> select) throws MatrixException {
    return runCmdOnBo(context, url, id, "mod bus $1 unreserve", Collections.singletonList(id), select);
  }

  /**
   * Shared tail of the lifecycle commands: a missing object gives 404, a non-empty MQL error text
   * is logged and gives 500, otherwise the object is reselected and returned as JSON with the
   * given url.
   */
  private static SubResponse runCmdOnBo(final Context context, final String url, final String id, final String command, final List<String> args,
      final List<String> select) throws MatrixException {
    final BusinessObject bus = new BusinessObject(id);
    if (!bus.exists(context)) {
      return new SubResponse(Response.Status.NOT_FOUND);
    }

    final MQLCommand mql = new MQLCommand();
    // Values in args are passed separately from the command text and bound to its $n placeholders
    // in order.
    mql.executeCommand(context, command, args);

    String res = mql.getError();
    if ((res != null) && !res.isEmpty()) {
      _logger.warn(res);

      return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR);
    }

    // Selection runs after the command, so the returned JSON shows the object as the command left
    // it; select must not be null since its size is read here.
    final StringList selectArgs = new StringList(select.size());
    selectArgs.addAll(select);
    final BusinessObjectWithSelect bows = bus.select(context, selectArgs);
    final JsonObjectBuilder json = Json.createObjectBuilder();

    setSelectableForBusOnJSon(bows, url, json, null);
    return new SubResponse(Response.Status.OK, json.build());
  }

  /**
   * This method returns JSonArrayBuilder that contains the documents returned by the query on Relationship Entity.
   * 
   * @return JsonArrayBuilder
   * @throws MatrixException
   */
  private static JsonArrayBuilder getQueryResultForRel(final Context context, final String metaType, final String relType, final String vault, final Integer limit,
      final String where, final List<String> selects, final List<String> orderBy, final Boolean useDefaultSelectables, JsonArrayBuilder results)
          throws MatrixException {

    JsonBuilderFactory l_builderFactory = Json.createBuilderFactory(null);
    boolean closeAtomicTransaction = false;
    RelationshipQueryIterator relIter = null;
    RelationshipQuery relQuery  = null;
    try {
      // The flag records whether this method opened the transaction; only then does the finally
      // block commit it, leaving a caller's transaction to the caller.
      if (!context.isTransactionActive()) {
        context.start(false);
        closeAtomicTransaction = true;
      }

      relQuery= new RelationshipQuery();

      // Rel Type setter
      relQuery.setRelationshipType(relType);

      // Vault pattern setter
      relQuery.setVaultPattern(vault);

      // Limit size setter
      if (limit != null && limit.shortValue() > 0) {
        relQuery.setObjectLimit(limit.shortValue());
      }

      // where clause
      if (where != null) {
        relQuery.setWhereExpression(where);
      }

      StringList orderByList = new StringList();
      if (orderBy != null && orderBy.size() > 0) {
        orderByList.addAll(orderBy);
      }

      StringList selectsList = new StringList();
      if (null != selects) {
        selectsList.addAll(selects);
      }
      // The physical id is always selected because it forms each result's URL.
      if (!selectsList.contains(WSConstants.SELECT_PHYSICALID)) {
        selectsList.add(WSConstants.SELECT_PHYSICALID);
      }

      // A null useDefaultSelectables is treated as false.
      relIter = relQuery.getIterator(context,selectsList, (short)0 ,orderByList, null != useDefaultSelectables ? useDefaultSelectables.booleanValue() : false);

      while ((null != relIter) && relIter.hasNext()) {
        RelationshipWithSelect rel = relIter.next();

        // Null rows from the iterator are skipped and produce no result entry.
        if (null == rel) {
          continue;
        }

        JsonObjectBuilder json = l_builderFactory.createObjectBuilder();
        String selectData = rel.getSelectData(WSConstants.SELECT_PHYSICALID);
        // For a relationship with physical id R the URL is "p1:rel/R", resolved against the
        // url_prefixes entry built in query.
        String relURL = "p1:" + metaType + '/' + selectData;
        setSelectableForRelOnJSon(rel, relURL, json, null);
        results = results.add(json);
      }
    } finally {

      // The nested finally makes the commit run even when closing the iterator or query throws; it
      // also runs when the loop itself threw.
      try {
        
        if (relIter != null) {
          // The iterator is closed before the query it came from.
          relIter.close();
        }

        if (relQuery != null) {
          relQuery.close(context);
        }

      } finally {
        // Commit if there is a transaction that has been started for this
        // request.
        if (closeAtomicTransaction) {
          context.commit();
        }
      }

    }
    return results;
  }

  /**
   * This method returns JSonArrayBuilder that contains the documents returned by the query on Business Entity.
   * 
   * @return JsonArrayBuilder
   * @throws MatrixException
   */
  private static JsonArrayBuilder getQueryResultForBus(final Context context, final String metaType, final String busType, final String busName, final String busRevision, final String vault, final Integer limit,
      final String where, final List<String> selects, final List<String> orderBy, final Boolean useDefaultSelectables, JsonArrayBuilder results)
          throws MatrixException {

    JsonBuilderFactory l_builderFactory = Json.createBuilderFactory(null);
    boolean closeAtomicTransaction = false;
    QueryIterator l_busQueryIter = null;
    Query l_busQuery = null;
    try {
      // Same ownership rule as the relationship query: only a transaction started here is
      // committed here.
      if (!context.isTransactionActive()) {
        context.start(false);
        closeAtomicTransaction = true;
      }

      l_busQuery = new Query();

      // Business object type setter
      l_busQuery.setBusinessObjectType(busType);

      // Business object name setter
      l_busQuery.setBusinessObjectName(busName);

      // Business object revision setter
      l_busQuery.setBusinessObjectRevision(busRevision);

      // Vault pattern setter
      l_busQuery.setVaultPattern(vault);

      // Expand type, this is needed to obtain any sub-type of the object type
      // coded in the request by the user
      l_busQuery.setExpandType(true);

      // Limit size setter
      if (limit != null
          && limit.shortValue() > 0) {
        // Narrowed to short like the relationship limit, so values above 32767 wrap before the > 0
        // test.
        l_busQuery.setObjectLimit(limit.shortValue());
      }

      // where clause
      if (where != null) {
        l_busQuery.setWhereExpression(where);
      }

      // StringList
      StringList orderByList = new StringList();
      if (orderBy != null && orderBy.size() > 0) {
        orderByList.addAll(orderBy);
      }

      // Selects
      StringList selectsList = new StringList();
      if (null != selects) {
        selectsList.addAll(selects);
      }
      // Physical id is added when missing since each result URL is built from it.
      if (!selectsList.contains(WSConstants.SELECT_PHYSICALID)) {
        selectsList.add(WSConstants.SELECT_PHYSICALID);
      }

      l_busQueryIter = l_busQuery.getIterator(context,selectsList, (short)0 ,orderByList, null != useDefaultSelectables ? useDefaultSelectables.booleanValue() : false);

      while ((null != l_busQueryIter) && l_busQueryIter.hasNext()) {
        BusinessObjectWithSelect bus = l_busQueryIter.next();

        if (null == bus) {
          continue;
        }

        JsonObjectBuilder json = l_builderFactory.createObjectBuilder();
        String selectData = bus.getSelectData(WSConstants.SELECT_PHYSICALID);
        // Each business object is reported under "p1:bus/<physicalid>" when metaType is "bus".
        String busURL = "p1:" + metaType + '/' + selectData;
        setSelectableForBusOnJSon(bus, busURL, json, null);
        results = results.add(json);
      }
    } finally {
      // Closing happens before the commit, and the commit still runs if a close fails.
      try {
        
        if (l_busQueryIter != null) {
          l_busQueryIter.close();
        }

        if (l_busQuery != null) {
          l_busQuery.close(context);
        }

      } finally {
        // Commit if there is a transaction that has been started for this
        // request.
        if (closeAtomicTransaction) {
          context.commit();
        }
      }

    }
    return results;
  }

  /**
   * This method returns JSonArrayBuilder that contains the documents returned by the query on Path Entity.
   * 
   * @return JsonArrayBuilder
   * @throws MatrixException
   */
  private static JsonArrayBuilder getQueryResultForPath(final Context context, final String metaType, final String pathType,
      final String vault, final Integer limit, final String where, final List<String> selects, final List<String> orderBy, final Boolean useDefaultSelectables,
      final String pathCondition, List<String> pathCriteria, JsonArrayBuilder results) throws MatrixException {

    JsonBuilderFactory l_builderFactory = Json.createBuilderFactory(null);
    boolean closeAtomicTransaction = false;
    PathQueryIterator pathIter = null;
    PathQuery pathQuery  = null;
    try {
      // Only a transaction opened here is committed in the finally block.
      if (!context.isTransactionActive()) {
        context.start(false);
        closeAtomicTransaction = true;
      }

      pathQuery= new PathQuery();

      // Path Type setter
      pathQuery.setPathType(pathType);

      // Vault pattern setter
      pathQuery.setVaultPattern(vault);

      // Limit size setter
      if (limit != null && limit.shortValue() > 0) {
        pathQuery.setObjectLimit(limit.shortValue());
      }

      // where clause
      if (where != null) {
        pathQuery.setWhereExpression(where);
      }

      // Path condition
      if (null != pathCondition && null != pathCriteria && pathCriteria.size() > 0) {
        QueryKind queryKind = null;

        // Conditions are compared without regard to case; the three sequence kinds pass the whole
        // criteria list as one ordered criterion.
        if (pathCondition.compareToIgnoreCase (WSConstants.STARTS_WITH_SEQUENCE) == 0 ||
            pathCondition.compareToIgnoreCase (WSConstants.ENDS_WITH_SEQUENCE) == 0 ||
            pathCondition.compareToIgnoreCase (WSConstants.CONTAINS_SEQUENCE) == 0) {
          // Need one criteria as a list of values in order to build the condition
          if (pathCondition.compareToIgnoreCase (WSConstants.STARTS_WITH_SEQUENCE) == 0)
            queryKind = PathQuery.STARTS_WITH_SEQUENCE;

          if (pathCondition.compareToIgnoreCase (WSConstants.ENDS_WITH_SEQUENCE) == 0)
            queryKind = PathQuery.ENDS_WITH_SEQUENCE;

          if (pathCondition.compareToIgnoreCase (WSConstants.CONTAINS_SEQUENCE) == 0)
            queryKind = PathQuery.CONTAINS_SEQUENCE;

          // A condition that matches none of the six kinds leaves the query without any criterion.
          pathQuery.setCriterion(queryKind, pathCriteria);
        }
        else if(pathCondition.compareToIgnoreCase (WSConstants.STARTS_WITH_ANY) == 0 ||
                pathCondition.compareToIgnoreCase (WSConstants.ENDS_WITH_ANY) == 0 ||
                pathCondition.compareToIgnoreCase (WSConstants.CONTAINS_ANY) == 0) {

          // Need a List of List, each one of which has as first param a value
          if (pathCondition.compareToIgnoreCase (WSConstants.STARTS_WITH_ANY) == 0)
            queryKind = PathQuery.STARTS_WITH_ANY;

          if (pathCondition.compareToIgnoreCase (WSConstants.ENDS_WITH_ANY) == 0)
            queryKind = PathQuery.ENDS_WITH_ANY;

          if (pathCondition.compareToIgnoreCase (WSConstants.CONTAINS_ANY) == 0)
            queryKind = PathQuery.CONTAINS_ANY;

          // One single-value list per non-empty criterion
          List<List<String>> sublist = new ArrayList<> (pathCriteria.size());
          // Empty and null criteria are dropped, so ["A", "", "B"] becomes [["A"], ["B"]].
          for (int i = 0 ; i < pathCriteria.size() ; i++) {
            String val = pathCriteria.get(i);
            if (null != val && val.length() > 0) {
              sublist.add(Collections.singletonList(val));
            }
          }

          pathQuery.setCriteria(queryKind, sublist);
        }
      }

      // StringList
      StringList orderByList = new StringList();
      if (orderBy != null && orderBy.size() > 0) {
        orderByList.addAll(orderBy);
      }

      // Selects
      StringList selectsList = new StringList();
      if (null != selects) {
        selectsList.addAll(selects);
      }

      // Paths are identified by the "id" select rather than the physical id, and that value forms
      // the result URL.
      final String pathId = "id";
      if (!selectsList.contains(pathId)) {
        selectsList.add(pathId);
      }

      pathIter = pathQuery.getIterator(context,selectsList, (short)0 ,orderByList, null != useDefaultSelectables ? useDefaultSelectables.booleanValue() : false);

      while ((null != pathIter) && pathIter.hasNext()) {
        PathWithSelect path = pathIter.next();

        if (null == path) {
          continue;
        }

        JsonObjectBuilder json = l_builderFactory.createObjectBuilder();
        String selectData = path.getSelectData(pathId);
        // A path with id P is reported as "p1:path/P".
        String pathURL = "p1:" + metaType + '/' + selectData;
        setSelectableForPathOnJSon(path, pathURL, json, null);
        results = results.add(json);
      }
    } finally {

      try {
        
        // The path iterator is closed before the path query, and the commit below runs even if
        // either close throws.
        if (pathIter != null) {
          pathIter.close();
        }

        if (pathQuery != null) {
          pathQuery.close(context);
        }

      } finally {
        // Commit if there is a transaction that has been started for this
        // request.
        if (closeAtomicTransaction) {
          context.commit();
        }
      }

    }
    return results;
  }

  // Generic : add keys,values to the json builder
  private static void genericSetSelectableOnJSon(final GenericDataAccessor dataAccessor, final String url, final JsonObjectBuilder json, final Set<String> listToExclude) {
    // add returns the same builder, so selectables and json are the one object; a select key
    // literally named "url" would replace this entry, as JsonObjectBuilder replaces an existing
    // name.
    final JsonObjectBuilder selectables = json.add("url", url);
    final List<String> keys =  dataAccessor.getSelectKeys();

    // Hack to avoid testing null pointer at each iteration
    final Set<String> toExclude = (null != listToExclude) ? listToExclude : Collections.<String>emptySet();

    for (String key : keys) {
      if (null != key && !toExclude.contains(key)) {
        StringList valueAsStringList = dataAccessor.getSelectDataList(key);
        if (null != valueAsStringList && !valueAsStringList.isEmpty()) {
          int lSize = valueAsStringList.size();
          // Values ["a"] are written as "k":"a", while ["a","b"] are written as "k":["a","b"].
          if (lSize == 1) {
            selectables.add(key, valueAsStringList.get(0));
          } else {
            final JsonArrayBuilder myArr = Json.createArrayBuilder();

            for (int i = 0 ; i < lSize ; i++) {
              myArr.add(valueAsStringList.get(i));
            }
            selectables.add(key, myArr);
          }
        }
      }
    }
  }

  /**
   * Fills a {@link JsonObjectBuilder} with the select data of a {@link BusinessObjectWithSelect}.
   * 
   * @param bows
   *          The Business Object from which to gather data.
   * @param url
   *          The URL added under the "url" key.
   * @param json
   *          The JsonObjectBuilder to be completed.
   * @param excludes
   *          Keys that must be skipped while browsing the businessObjectWithSelect.
   *          May be null.
   */
  static void setSelectableForBusOnJSon(final BusinessObjectWithSelect bows, final String url, final JsonObjectBuilder json, final Set<String> excludes) {
    // Adapter that reads keys and values straight from the business object's select result.
    genericSetSelectableOnJSon(new GenericDataAccessor() {
      @Override
      public List<String> getSelectKeys() {
        return bows.getSelectKeys();
      }
      @Override
      public StringList getSelectDataList(String key) {
        return bows.getSelectDataList(key);
      }
    }, url, json, excludes);
  }

  /**
   * Fills a {@link JsonObjectBuilder} with the select data of a {@link RelationshipWithSelect}.
   */
  static void setSelectableForRelOnJSon(final RelationshipWithSelect rws, final String url, final JsonObjectBuilder json, final Set<String> excludes) {
    // Adapter over a relationship's select result for the generic writer.
    genericSetSelectableOnJSon(new GenericDataAccessor() {
      @Override
      public List<String> getSelectKeys() {
        return rws.getSelectKeys();
      }
      @Override
      public StringList getSelectDataList(String key) {
        return rws.getSelectDataList(key);
      }
    }, url, json, excludes);
  }


  /**
   * Fills a {@link JsonObjectBuilder} with the select data of a {@link PathWithSelect}.
   */
  static void setSelectableForPathOnJSon(final PathWithSelect pws, final String url, final JsonObjectBuilder json, final Set<String> excludes) {
    // Adapter over a path's select result for the generic writer.
    genericSetSelectableOnJSon(new GenericDataAccessor() {
      @Override
      public List<String> getSelectKeys() {
        return pws.getSelectKeys();
      }
      @Override
      public StringList getSelectDataList(String key) {
        return pws.getSelectDataList(key);
      }
    }, url, json, excludes);
  }

  /**
   * Standard Response utility. JSon oriented.
   * @param status
   * @param json
   */
  static void throwResponse(final Response.Status status, final Object json) {
    // Never returns: the WebApplicationException carries the status and the given entity, so code
    // after a call to this method is not reached.
    throw new WebApplicationException(Response.status(status).entity(json).build());
  }

  /**
   * Build a SubResponse containing the content of the "select" sub-resource.
   * @param context
   * @param pathInfo
   * @param mtype
   * @param id
   * @param selects
   * @return The SubResponse holding the selected data
   * @throws MatrixException
   */
  public static SubResponse buildResponseForSelectOnResource(final Context context, final String pathInfo, final MetaType mtype, final String id, List<String> selects) throws MatrixException {

    // Reads the selects on one resource and returns them as a single JSON object whose "url" is
    // pathInfo.
    final JsonBuilderFactory factory = Json.createBuilderFactory(null);
    final JsonObjectBuilder json = factory.createObjectBuilder();

    final StringList selectArgs = new StringList();
    // A null select list is treated as empty, so only the "url" key is written.
    if (null != selects) {
      selectArgs.addAll(selects);
    }

    switch (mtype) {
    case bus:
      final BusinessObject lBus = new BusinessObject(id);
      // An unknown business object id answers 404; a null select result afterwards answers 500.
      if (!lBus.exists(context)) {
        return new SubResponse(Response.Status.NOT_FOUND);
      }
      final BusinessObjectWithSelect lWS = lBus.select(context, selectArgs, false);
      if (null == lWS) { return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR); }
      setSelectableForBusOnJSon(lWS, pathInfo, json, null);
      break;

    case rel:
      final String[] lStringArray = new String[1];
      lStringArray[0] = id;
      final RelationshipWithSelectList lRWSL = Relationship.getSelectRelationshipData(context, lStringArray, selectArgs, false);
      // Anything other than exactly one row for the given id answers 404; a null row answers 500.
      if ((null == lRWSL) || (lRWSL.size() != 1)) { return new SubResponse(Response.Status.NOT_FOUND); }
      final RelationshipWithSelect lRWS = lRWSL.firstElement();
      if (null == lRWS) { return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR); }
      setSelectableForRelOnJSon(lRWS, pathInfo, json, null);
      break;

    case path:
      final String[] lStringArray2 = new String[1];
      lStringArray2[0] = id;
      final PathWithSelectList lPWSL = Path.getSelectPathData(context, lStringArray2, selectArgs, false);
      // Paths use the same one-row rule as relationships.
      if ((null == lPWSL) || (lPWSL.size() != 1)) { return new SubResponse(Response.Status.NOT_FOUND); }
      final PathWithSelect lPWS = lPWSL.firstElement();
      if (null == lPWS) { return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR); }
      setSelectableForPathOnJSon(lPWS, pathInfo, json, null);
      break;

    // For any other meta type the response is 200 with an empty JSON object.
    default:
      break;
    }

    return new SubResponse(Response.Status.OK, json.build());
  }

  /**
   * Builds a JSON bulk result
   * @param context
   *          The database context where to gather data
   * @param urls
   *          The URLs of the resources to be fetched (similar to a multi-iteration of {@link #buildResponseForSelectOnResource(Context, String, MetaType, String, List)})
   * @param selects
   *          The selects to fetch on each resource
   * @param generator
   *          The JSon generator to feed with resource data
   * @throws MatrixException
   */
  public static void buildResponseForBulkFetch(final Context context, final List<JsonString> urls, final List<String> selects, final JsonGenerator generator) throws MatrixException {

    // One id-to-URL map per meta type, filled for every MetaType value up front so the get in the
    // loop below never returns null.
    final Map<MetaType, Map<String, String>> batchUrls = new EnumMap<MetaType, Map<String, String>>(MetaType.class);

    for (final MetaType t: MetaType.values()) {
      batchUrls.put(t, new HashMap<String, String>(BULK_SIZE));
    }

    final StringList selectArgs = new StringList();
    if (null != selects) {
      selectArgs.addAll(selects);
    }

    for (final JsonString url: urls) {
      final String lUrl = url.getString();
      // Enum valueOf is exact and case-sensitive, so a segment such as "Bus" or an unknown one
      // throws IllegalArgumentException.
      final MetaType lMT = MetaType.valueOf(getMetaTypeFromResourceUrl(lUrl));
      final String lId = getIdFromResourceURL(lUrl);
      final Map<String, String> lLocalIdMap = batchUrls.get(lMT);

      // The map is keyed by id, so a repeated id within a batch keeps only its last URL and is
      // fetched once.
      lLocalIdMap.put(lId, lUrl);
      // Each meta type flushes separately at 60 ids, then its map is cleared for the next batch.
      if (lLocalIdMap.size() >= BULK_SIZE) {
        fetchAndAddSelectData(context, lMT, lLocalIdMap, selectArgs, generator);
        lLocalIdMap.clear();
      }
    }

    // Leftover ids of each type are fetched last, in the declaration order of the MetaType
    // constants, which EnumMap iteration follows.
    for (final Map.Entry<MetaType, Map<String, String>> e: batchUrls.entrySet()) {
      final MetaType type = e.getKey();
      final Map<String, String> lLocalIdMap = e.getValue();

      if (!lLocalIdMap.isEmpty()) {
        fetchAndAddSelectData(context, type, lLocalIdMap, selectArgs, generator);
      }
    }
  }


  /**
   * Process generic data fetch from database, depending on the generic type of the entities to be fetched.
   * It writes one JSon object per fetched entity to the generator.
   * @param context
   * @param lMT Meta type of the entities (bus, rel or path)
   * @param lLocalIdMap Map of entity id to resource URL
   * @param selects List of additional select data to add to the default dataset address by the query.
   * @param json JSon generator
   * @throws MatrixException
   */
  private static void fetchAndAddSelectData(final Context context, final MetaType lMT,
      final Map<String, String> lLocalIdMap, StringList selects, final JsonGenerator json) throws MatrixException {

    // Fetches all ids of one meta type in one call and writes each row, with the URL taken from
    // lLocalIdMap, to the generator.
    final Set<String> keys = lLocalIdMap.keySet();
    final String[] lIdBuffer = keys.toArray(new String[keys.size()]);
    Set<String> lSetToExclude = null;
    String refIdKey;

    // Paths are matched back to their URL by "id", bus and rel by physical id, the same keys used
    // for their resource URLs elsewhere here.
    if (MetaType.path.equals(lMT))
      refIdKey = "id";
    else
      refIdKey = WSConstants.SELECT_PHYSICALID;

    // Select the id key as well, but keep it out of the output
    if (!selects.contains(refIdKey)) {
      // A new list is built instead of adding to the caller's, since the same select list is
      // reused for every batch; the key is then hidden from output only when the caller had not
      // asked for it.
      final StringList lNewSelects = new StringList(selects.size() + 1);
      lNewSelects.addAll(selects);
      lNewSelects.add(refIdKey);
      selects = lNewSelects;
      lSetToExclude = Collections.singleton(refIdKey);
    }

    switch (lMT) {
    case bus:
      final BusinessObjectWithSelectList lBOWSL = BusinessObject.getSelectBusinessObjectData(context, lIdBuffer, selects);
      for (final BusinessObjectWithSelect lBOWS: lBOWSL.getTypedList()) {
        // The URL is found by the row's id select value, the same string that was used as the map
        // key when the URL was recorded.
        final String lUrl = lLocalIdMap.get(lBOWS.getSelectData(refIdKey));
        final JsonObjectBuilder jbuilder = Json.createObjectBuilder();
        setSelectableForBusOnJSon(lBOWS, lUrl, jbuilder, lSetToExclude);
        json.write(jbuilder.build());
      }
      break;

    case rel:
      final RelationshipWithSelectList lRWSL = Relationship.getSelectRelationshipData(context, lIdBuffer, selects);
      for (final RelationshipWithSelect lRWS: lRWSL.getTypedList()) {
        final String lUrl = lLocalIdMap.get(lRWS.getSelectData(refIdKey));
        final JsonObjectBuilder jbuilder = Json.createObjectBuilder();
        setSelectableForRelOnJSon(lRWS, lUrl, jbuilder, lSetToExclude);
        json.write(jbuilder.build());
      }
      break;

    case path:
      final PathWithSelectList lPWSL = Path.getSelectPathData(context, lIdBuffer, selects);
      for (final PathWithSelect lPWS: lPWSL.getTypedList()) {
        final String lUrl = lLocalIdMap.get(lPWS.getSelectData(refIdKey));
        final JsonObjectBuilder jbuilder = Json.createObjectBuilder();
        setSelectableForPathOnJSon(lPWS, lUrl, jbuilder, lSetToExclude);
        json.write(jbuilder.build());
      }
      break;

    default:
    }
  }

  public static final String extractURIFromActionURL(final String url, final String action) {
    // Cuts from the last "/" + action onward, so "/r/bus/12/promote" with action "promote" gives
    // "/r/bus/12".
    final int i = url.lastIndexOf("/" + action);
    return url.substring(0, i);
  }

  public static final String getIdFromResourceURL(final String url) {
    // Text after the last slash; with no slash lastIndexOf gives -1 and the whole string is
    // returned.
    final int i = url.lastIndexOf('/');
    return url.substring(i + 1);
  }

  /**
   * Extract Metatype string from a resource URL
   * @param url the URL to the resource
   * @return The path segment preceding the id, e.g. bus, rel or path. 
   */
  public static final String getMetaTypeFromResourceUrl(final String url) {
    // Segment between the last two slashes: "/r/bus/12" gives "bus".
    int i = url.lastIndexOf('/');
    final int j = url.lastIndexOf('/', i - 1);
    return url.substring(j + 1, i);
  }

  /**
   * Applies the "replace" operations of a JSON patch as one MQL modify command, then returns a
   * fresh select of the resource with origURL as its url.
   */
  public static SubResponse update(final Context context, final JsonArray jsonArray, final String origURL, final String refId, final String metaType, List<String> selects) throws Exception {
    // Getting the MQL type for use with MQLCommand
    final MetaType mqt = MetaType.build(metaType, Response.Status.NOT_FOUND);
    // The meta type's MQL type name starts the command, e.g. "mod <mqlType> $1 ...".
    final String mqlType = mqt.getMQLType();

    // All three spellings of url are removed from the caller's list, since the response writes its
    // own "url" key.
    if (null != selects &&
        (selects.contains("URL") || selects.contains("url") || selects.contains("Url"))) {
      selects.remove("URL");
      selects.remove("url");
      selects.remove("Url");
    }

    // Getting the patch as a Map after unmarshalling.
    final Map <String, List<String>> apatch = unmarshallJSONPatch (jsonArray);

    // With no replace operations no command runs and the current state of the resource is
    // returned.
    if (apatch.size() != 0) {
      // Build the command call into an MQL like statement
      List<String> MQLArgs = new ArrayList<String> ();
      String MQLCommandValue = "mod " + mqlType + " $1";

      // MQLField
      String MQLField;
      MQLArgs.add(refId);

      // Placeholder numbering continues after $1, the resource id; each field name takes one
      // number and each of its values one more.
      int nArgs = 2;
      for (Map.Entry<String, List<String> > eltPatch : apatch.entrySet()) {
        MQLField = eltPatch.getKey();
        final List<String> values = eltPatch.getValue();
        // For id X and patch {"f":["a","b"],"g":["c"]} this builds "mod <type> $1 $2 $3,$4 $3..."
        // style text, with args [X, f, a, b, g, c]; field order follows HashMap iteration and is
        // not fixed.
        MQLCommandValue += " $" + nArgs + " ";
        MQLArgs.add(MQLField);
        nArgs++;

        // Handle list as well as basic mono-valued values
        for (final Iterator<String> iterElt = values.iterator(); iterElt.hasNext();) {
          final String elt = iterElt.next();
          MQLCommandValue += "$" + nArgs;
          MQLArgs.add(elt);
          nArgs++;
          if (iterElt.hasNext()) { MQLCommandValue += ','; }
        }
      }

      // La commande est exécutée
      MQLCommand lmc = new MQLCommand();
      lmc.executeCommand(context, MQLCommandValue, MQLArgs);
      String res = lmc.getError();
      if ((res != null) && !res.isEmpty()) {
        _logger.warn(res);
        return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR);
      }
    }
    return buildResponseForSelectOnResource(context, origURL, mqt, refId, selects);
  }

  private static Map<String, List<String>> unmarshallJSONPatch(final JsonArray jsonarray) {
    if (null == jsonarray) {
      return null;
    }

    // Keyed by the operation's "path", so a later replace of the same path overwrites an earlier
    // one.
    final Map<String, List<String>> apatch = new HashMap<String, List<String>> ();
    for (int i = 0; i < jsonarray.size(); i++) {
      final JsonObject jsonObj = jsonarray.getJsonObject(i);

      // Operations other than "replace" are skipped without error.
      if (jsonObj.getString ("op").equals("replace")) {
        // Handle lists as well as basic mono-valued values
        final JsonValue anyFieldValue = jsonObj.get ("value");
        List<String> collector = null;

        // A string value becomes a one-element list and an array value becomes a list of its
        // strings. Any other value type is answered with 400.
        if (anyFieldValue.getValueType() == ValueType.STRING) {
          collector = Collections.singletonList(((JsonString) anyFieldValue).getString());
        } else if (anyFieldValue.getValueType() == ValueType.ARRAY){
          // Array elements are read as JSON strings and copied into a new list in order.
          final List<JsonString> anyFieldValuesList = ((JsonArray) anyFieldValue).getValuesAs(JsonString.class);
          collector = new ArrayList<String>(anyFieldValuesList.size());
          for (final JsonString elt: anyFieldValuesList) {
            collector.add(elt.getString());
          }
        } else {
          throwResponse(Response.Status.BAD_REQUEST, "For path " + jsonObj.getString ("path") + ": expected string or array value, got " + anyFieldValue.getValueType());
        }

        apatch.put (jsonObj.getString ("path"), collector);
      }
    }

    return apatch;
  }

  /**
   * Walks relationships from one business object with getExpansionIterator and returns the result
   * as a nested JSON tree rooted at that object.
   */
  public static SubResponse expand(final Context context, final String pathInfo, String objectId, List<String> busSelects, List<String> relSelects, String busWhere,
      String relWhere, Boolean getFrom, Boolean getTo, String relPattern, String typePattern, Integer depth, Integer limit,
      Boolean returnBusInfo, List<String> extraSelect, Boolean selfAndTo) throws MatrixException {

    ExpansionIterator expIter = null;
    try {
      final StringList busSelectsList = new StringList();
      busSelectsList.addAll(busSelects);
      // The physical id is always selected on objects and relationships, since writeExpandNode and
      // writeExpandRel build URLs from it.
      if (!busSelectsList.contains(WSConstants.SELECT_PHYSICALID)) {
        busSelectsList.add(WSConstants.SELECT_PHYSICALID);
      }


      final StringList relSelectsList = new StringList();
      relSelectsList.addAll(relSelects);
      if (!relSelectsList.contains(WSConstants.SELECT_PHYSICALID)) {
        relSelectsList.add(WSConstants.SELECT_PHYSICALID);
      }


      if (relWhere == null) {
        relWhere = "";
      }

      if (busWhere == null) {
        busWhere = "";
      }

      if (relPattern == null) {
        relPattern = "*";
      }
      if (typePattern == null) {
        typePattern = "*";
      }

      // When neither direction is given both are followed; when one is given the other defaults to
      // false, so getFrom=true alone expands only from that object.
      if (getTo == null && getFrom ==  null) {
        getFrom = getTo = true;
      }
      if (getTo == null) {
        getTo = false;
      }
      if (getFrom == null) {
        getFrom = false;
      }

      // Defaults: depth 1, limit 0, no bus info on the root, and selfAndTo off.
      if (depth == null) {
        depth = 1;
      }

      if (returnBusInfo == null) {
        returnBusInfo = false;
      }

      if (selfAndTo == null) {
        selfAndTo = false;
      }
      if (limit == null) {
        limit = 0;
      }

      StringList extraSelects = null;

      if (null != extraSelect) {
        extraSelects = new StringList();
        extraSelects.addAll(extraSelect);
      }
      // Fixed expansion options passed unchanged to getExpansionIterator; 60 is the record batch
      // size.
      boolean getTerminateInfo = false;
      boolean getPremisData = true;
      boolean expandRoot = true;
      short recordBatchSize = 60;
      boolean orderToOrFromFirst = true;

      //Get the business object/node
      BusinessObject bus = new BusinessObject(objectId);
      // An unknown root id answers 404 before any expansion.
      if (!bus.exists(context)) {
        return new SubResponse(Response.Status.NOT_FOUND);
      }
      final BusinessObjectWithSelect bws = bus.select(context, busSelectsList, false);
      //get root id
      final String rootId = bws.getObjectId();      
      // expandMap maps object id to node; setTargetObjectId maps relationship physical id to
      // target object id and marks relationships whose target is already registered.
      final Map<String, ExpandNode> expandMap = new HashMap<String, ExpandNode>();
      final Map<String, String> setTargetObjectId = new HashMap<String, String>();
      //put root into map
      expandMap.put(rootId, new ExpandNode(bws));
      //expand
      expIter = bus.getExpansionIterator(context,relPattern, typePattern,busSelectsList,relSelectsList,
          getTo, getFrom, depth.shortValue(), busWhere,relWhere, limit.shortValue(),getTerminateInfo, getPremisData, recordBatchSize, expandRoot,extraSelects, !selfAndTo, "",orderToOrFromFirst);
      //Iterate the result
      while(expIter.hasNext()) {
        final RelationshipWithSelect rws = expIter.next();

        //get the target
        if (setTargetObjectId.get(rws.getSelectData(WSConstants.SELECT_PHYSICALID))==null) {
          final BusinessObjectWithSelect targetBws = rws.getTarget();
          setTargetObjectId.put(rws.getSelectData(WSConstants.SELECT_PHYSICALID), targetBws.getObjectId());
          if (expandMap.get(targetBws.getObjectId())==null) {
            expandMap.put(targetBws.getObjectId(), new ExpandNode(targetBws));
          }
        }
        // Retrieve origin -- decide wether the origin is the from or the to and
        // hook the relationship accordingly.
        final BusinessObjectWithSelect origin = rws.getOrigin();
        final String originId = origin.getObjectId();

        // The origin must already be a node, the root or an earlier target; otherwise the
        // expansion answers 500.
        final ExpandNode originRelNode = expandMap.get(originId);
        if (originRelNode==null) {
          _logger.warn("Expand Invalid, returning error code 500");
          return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR);
        }
        // Attached as a from relationship when the origin is the relationship's from end, else as
        // a to relationship.
        originRelNode.addrel(rws, originId.equals(rws.getFrom().getObjectId()));
      }
        //end of one pass, coming back to Root and start to extract the expand structure
        final JsonObjectBuilder json = writeExpandNode(expandMap.get(rootId), new HashMap<String, String>(), pathInfo, expandMap, getFrom, getTo, returnBusInfo);
        return new SubResponse(Response.Status.OK, json.build());
    } finally {
      // The iterator is closed on every exit, including the 500 return inside the loop.
      if (expIter !=null) {
        expIter.close();
      }
    }
  }

  /**
   * Write Expand information for node to JSON
   *
   * @param node
   * @param objects
   * @param base
   * @param expandMap
   * @param getFrom
   * @param getTo
   * @param returnBusInfo
   * @return The JSON of the node
   */
  private static JsonObjectBuilder writeExpandNode(ExpandNode node, Map<String, String> objects, final String base,
      Map<String, ExpandNode> expandMap, boolean getFrom, boolean getTo, boolean returnBusInfo){


    final JsonBuilderFactory factory = Json.createBuilderFactory(null);
    JsonObjectBuilder json = factory.createObjectBuilder();
    final BusinessObjectWithSelect bus = node.getBus();

    final String busId = bus.getSelectData(WSConstants.SELECT_PHYSICALID);

    String url = objects.get(busId);
    boolean exists = url != null;
    if (!exists) {
      // Node URLs are base + "/bus/" + physical id, e.g. "/r/bus/X" for base "/r".
      url = base + "/bus/" + busId;
      objects.put(busId, url);
    }

    if (!exists && returnBusInfo) {
      setSelectableForBusOnJSon(bus, url, json, null);
    } else {
      json.add("url", url);
    }

    if (!exists) {
      // A direction is written only when it was requested and the node has relationships in it.
      if (getFrom) {
        if (null != node.getFromRel() && node.getFromRel().size() > 0) {
          json.add("from", writeExpandRel(node.getFromRel(), objects, base, expandMap, getFrom, getTo));
        }
      }

      if (getTo) {
        if (null != node.getToRel() && node.getToRel().size() > 0) {
          json.add("to", writeExpandRel(node.getToRel(), objects, base, expandMap, getFrom, getTo));
        }
      }
    }
    return json;
  }

  /**
   * 
   * Write Expand information for Relationship to JSON
   * 
   * @param rels
   * @param objects
   * @param base
   * @param expandMap
   * @param getFrom
   * @param getTo
   * @return The JSON array of the relationships
   */
  private static JsonArrayBuilder writeExpandRel(final RelationshipWithSelectList rels, Map<String, String> objects, final String base,
      Map<String, ExpandNode> expandMap, boolean getFrom, boolean getTo){
    final JsonArrayBuilder relArrayJson = Json.createArrayBuilder();
    if (rels == null) {
      return relArrayJson;
    }

    final JsonBuilderFactory factory = Json.createBuilderFactory(null);
    for (final RelationshipWithSelect rel : rels) {
      JsonObjectBuilder relJson = factory.createObjectBuilder();

      final String relId = rel.getSelectData(WSConstants.SELECT_PHYSICALID);

      String relUrl = objects.get(relId);
      if (relUrl == null) {
        relUrl = base + "/rel/" + relId;
        setSelectableForRelOnJSon(rel, relUrl, relJson, null);
        objects.put(relId, relUrl);
      } else {
        relJson.add("url", relUrl);
      }

      JsonObjectBuilder targetJson;
      // The target node is found by the target's object id, the key used when expand registered
      // it.
      ExpandNode targetNode = expandMap.get(rel.getTarget().getObjectId());
      final BusinessObjectWithSelect target = targetNode.getBus();
      // A target that is the relationship's from end goes under "from", otherwise under "to".
      if (target.getObjectId().equals(rel.getFrom().getObjectId())) {
        // Nested nodes always get returnBusInfo true, so the flag given to expand applies only to
        // the root.
        targetJson = writeExpandNode(targetNode, objects, base,  expandMap, getFrom, getTo, true);
        relJson.add("from", targetJson);
      } else {
        targetJson = writeExpandNode(targetNode, objects, base,  expandMap, getFrom, getTo, true);
        relJson.add("to", targetJson);
      }                
      relArrayJson.add(relJson);
    }
    return relArrayJson;
  }


  /**
   * Builds a service URL from the public URL given by DiscoveryServices followed by the request's
   * servlet path.
   */
  public static String getURLFromDiscoveryServices(final Context context, final HttpServletRequest req) throws MatrixException {

    String lScheme = null;
    String lPublicURL = null;

    String lProtocol = req.getHeader("x-forwarded-proto");
    if ((lProtocol == null) || lProtocol.isEmpty()) {
      lScheme = req.getScheme();
    }

    // Get public URL from Discovery Services
    lPublicURL = DiscoveryServices.getPublicURL(context);

    return lPublicURL + req.getServletPath();
  }
}
