package com.lanvebex.i3dxws.rest.service;

import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;

import java.io.IOException;
import java.util.List;

import javax.json.Json;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Generic REST entry point for the bus, rel and path metatypes; every handler authenticates first,
 * then runs its work inside a context transaction that is either committed or aborted before
 * returning.
 */
@Path("/")
public class GenericWebServices extends RestService
{	
	private static XLogger _logger = XLoggerFactory.getXLogger(GenericWebServices.class);
		
	@Path("/{type}")
	@GET
	@Produces({"application/json", "application/ds-json"})
	/**
	 * Query <BR>
	 * For set of resources matching criteria.
	 * @param type    Metatype of item queried
	 * @return the query response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response query(@Context HttpServletRequest request,@PathParam("type")String type, @QueryParam("type")String _type, @QueryParam("name")String _name, @QueryParam("revision")String _revision, @QueryParam("vault")String _vault,
			@QueryParam("select")List<String> _select, @QueryParam("where")String _where, @QueryParam("orderBy")List<String> _orderBy, @QueryParam("limit")Integer _limit,
			@QueryParam("pathCondition")String _pathCondition, @QueryParam("physicalIdsForPathCondition")List<String> _physicalIdsForPathCondition, @QueryParam("notsubstitute")Boolean _notSubstitute)
			throws MatrixException, IOException
	{
		// Authentication happens before the try, so its failures propagate to the caller instead
		// of being turned into a 500 here.
		matrix.db.Context context = authenticate(request);
			
		try {
			// Read-only transaction (false); the finally block always aborts it, since a query has
			// nothing to commit.
			context.start(false);
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);

			// The path parameter type selects the metatype, while the type query parameter is a
			// separate filter; both are passed on.
			SubResponse rep = WSImplementation.query(context,url,type,_type,_name,_revision,_vault,_select,_where,_orderBy,_limit,_pathCondition,_physicalIdsForPathCondition,_notSubstitute);
			return rep.toResponse();
		}catch(WebApplicationException e){
			throw e;
		}catch(Exception e){
			_logger.catching(e);
			// Any other failure becomes a 500 whose body is the exception text.
			return Response.serverError().entity(e.toString()).build();
		}
		finally
		{
			context.abort();
		}
	}

	@PATCH
	@Path("/{type}/{physicalidOrID}")
	@Produces({"application/json", "application/ds-json"})
	/**
	 * Update ( Partial ) <BR>
	 * The JSON array read from the request body describes the modifications.
	 * @param type    Metatype of item updated
	 * @param id    physical ID or ID of the item
	 * @return the update response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response patch(@Context HttpServletRequest request,@PathParam("type") String type, @PathParam("physicalidOrID") String id, @QueryParam("select") List<String> _select)
			throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		// The body reader is created before the transaction starts; the JSON array itself is
		// parsed only inside the try, so malformed JSON is reported as a 500.
		JsonReader reader = Json.createReader(request.getInputStream());
		
		try
		{
			// Write transaction (true), committed only after the update returns without throwing.
			context.start(true);

			String url = WSImplementation.getURLFromDiscoveryServices(context,request);

			SubResponse rep = WSImplementation.update(context,reader.readArray(),url,id,type,_select);
			context.commit();
			return rep.toResponse();

		} catch (WebApplicationException e){
			context.abort();
			throw e;
		} catch (Exception e){
			_logger.catching(e);
			// Abort happens here rather than in a finally, so a successful commit is never
			// followed by an abort.
			context.abort();
			_logger.warn("modifyResources(), returning error 500 - InternalServerError");
			return Response.serverError().entity(e.toString()).build();
		}
	}
	
	@Path("/{type}/{physicalidOrID}/expand")
	@GET
	@Produces({"application/json", "application/ds-json"})
	/**
	 * Expand <BR>
	 * For single resource given physical ID. Only the "bus" metatype is accepted, 400 is returned otherwise.
	 * @param type    Metatype of item expanded
	 * @param id    physical ID or ID of the item
	 * @return the expand response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response expand(@Context HttpServletRequest request,@PathParam("type")String type, @PathParam("physicalidOrID")String id, @QueryParam("selectbo")List<String> _selectBo, @QueryParam("selectrel")List<String> _selectRel,
			@QueryParam("wherebo")String _whereBo, @QueryParam("whererel")String _whereRel, @QueryParam("from")Boolean _from, @QueryParam("to")Boolean _to,
			@QueryParam("relpattern")String _relPattern, @QueryParam("typepattern")String _typePattern, @QueryParam("recurselevel")Integer _recurseLevel, @QueryParam("limit")Integer _limit, @QueryParam("withroots")Boolean _withroots, @QueryParam("fixedpointsids")List<String> _fixedpointsids, @QueryParam("notsubstitute")Boolean _notSubstitute)
			throws MatrixException, IOException
	{
		Response rep = null;
		matrix.db.Context context = authenticate(request);
		// The transaction starts outside the try, so if start throws, the finally abort is not
		// reached.
		context.start(false);

		try
		{
			// An unknown metatype name becomes a WebApplicationException with 400, which the catch
			// below passes on to the caller.
			WSConstants.MetaType mt = WSConstants.MetaType.build(type,Response.Status.BAD_REQUEST);

			// Only bus may be expanded; rel and path get 400.
			if( mt.compareTo(WSConstants.MetaType.bus) != 0 )
			{
				// URL received is invalid 
				_logger.warn("Invalid request received, returning error code 400");
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			//example of url in the GET request : http://localhost:7003/3dxws/bus/80C3E0180000773A43B3B68E0001EDDC/expand
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			// Strips the action suffix, then the metatype segment, leaving the service base URL.
			// lastIndexOf is case sensitive and returns -1 if the text is missing, which makes
			// substring throw and ends in a 500.
			url = url.substring(0, url.lastIndexOf("/expand")); //case sensitive 
			url = url.substring(0, url.lastIndexOf("/bus"));
			//url is now: "http://localhost:7003/3dxws"
			SubResponse subResponse = WSImplementation.expand (context, url,id,_selectBo,_selectRel,_whereBo,_whereRel,_from,_to,_relPattern,_typePattern,_recurseLevel,_limit,_withroots,_fixedpointsids,_notSubstitute);
			return subResponse.toResponse();
		}
		catch(WebApplicationException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			_logger.warn("Got exception: {}", e.toString());
			rep = Response.serverError().entity(e.toString()).build();
		}
		finally
		{
			context.abort();
		}
		
		// Reached only through the catch path; successful calls return from inside the try.
		return rep;
	}

	@GET
	@Path("/{type}/{physicalidOrID}")
	@Produces({"application/json", "application/ds-json"})
	/**
	 * For single resource physical ID <BR>
	 * @param type    Metatype of item fetched
	 * @param physicalidOrID    physical ID or ID of the item
	 * @return the fetch response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response fetch(@Context HttpServletRequest request,@PathParam("type")String type, @PathParam("physicalidOrID")String physicalidOrID, @QueryParam("select")List<String> _select)
		throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);

		try
		{
			// Missing or empty id or type is answered with 404 before any transaction is started.
			if( null == physicalidOrID || null == type || type.isEmpty() || physicalidOrID.isEmpty() ){
				_logger.warn("Resource with id {} not found, returning error 404 - Not found",physicalidOrID);
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			// Here an unknown metatype name is built with 404 rather than 400, and passed on to the
			// caller as it is.
			WSConstants.MetaType mt = WSConstants.MetaType.build(type,Response.Status.NOT_FOUND);

			// URL is dropped from the select list in both spellings, in place on the list given to
			// this method.
			if(_select != null && (_select.contains("URL") || _select.contains("url")))
			{
				_select.remove("URL");
				_select.remove("url");
			}
			
			// Started after validation; the finally abort still runs on the early 404 return,
			// before start was called.
			context.start(false);

			SubResponse rep = WSImplementation.buildResponseForSelectOnResource(context,url,mt,physicalidOrID,_select);
			return rep.toResponse();

		} catch (WebApplicationException e){
			throw e;
		} catch (Exception e){
			_logger.catching(e);
			return Response.serverError().entity(e.toString()).build();
		}
		finally
		{
			context.abort();
		}
	}
	
	@DELETE
	@Path("/{metatype}/{id}")
	@Produces({"application/json", "application/ds-json"})
	/**
	 * Delete a resource with metatype and id <BR>
	 * @param metatype    Metatype of item deleted
	 * @param id    id of the item
	 * @throws (MatrixException,IOException)
	 */
	public Response delete(@Context HttpServletRequest request,@PathParam("metatype") String metatype, @PathParam("id") String id) throws MatrixException,IOException {
		// Unlike the other handlers, exceptions are rethrown after the abort instead of being
		// turned into a 500 body.
		matrix.db.Context context = authenticate(request);

		try {
			context.start(true);
			SubResponse result = WSImplementation.delete(context, metatype, id);
			context.commit();
			return result.toResponse();
		} catch (Exception e) {
			_logger.catching(e);
			context.abort();
			throw e;
		}
	}
	
	/**
	 * The bus lifecycle actions below share one pattern: commit only when a response was built,
	 * otherwise abort. Exceptions are not caught, so they propagate after the abort.
	 */
	@POST
	@Produces({"application/json", "application/ds-json"})
	@Path("/bus/{pid}/approve")
	/**
	 * Approves an object of type bus <BR>
	 * @param pid    physical ID of the object
	 * @return the approve response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response approve(@Context HttpServletRequest request,@PathParam("pid") String pid, @QueryParam("signature") String _signature, @QueryParam("comment") String _comment, @QueryParam("select") List<String> _select) throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		Response rep = null;

		try
		{
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			// Reduces the request URL using the action name (here "approve") before the
			// transaction begins.
			url = WSImplementation.extractURIFromActionURL(url, "approve");
			
			// The transaction starts only after URL handling, so a failure there still reaches the
			// finally; on that path abort runs without a started transaction.
			context.start(true);
			
			SubResponse res = WSImplementation.approve(context, url, pid, _signature, _comment, _select);
			rep = res.toResponse();
		}
		finally
		{
			// rep is non-null only when the call and toResponse both completed; an error status
			// returned in rep is still committed.
			if (rep != null)
			{
				context.commit();
			}
			else 
			{
				context.abort();
			}
		}

		return rep;
	}

	@POST
	@Produces({"application/json", "application/ds-json"})
	@Path("/bus/{pid}/unsign")
	/**
	 * Unsigns an object of type bus <BR>
	 * @param pid    physical ID of the object
	 * @return the unsign response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response unsign(@Context HttpServletRequest request, @PathParam("pid") String pid, @QueryParam("signature") String _signature, @QueryParam("comment")String _comment, @QueryParam("select") List<String> _select) throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		Response rep = null;

		try
		{
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			url = WSImplementation.extractURIFromActionURL(url, "unsign");
			
			context.start(true);
			
			SubResponse res = WSImplementation.unsign(context, url, pid, _signature, _comment, _select);
			rep = res.toResponse();
		}
		finally
		{
			if (rep != null)
			{
				context.commit();
			}
			else 
			{
				context.abort();
			}
		}

		return rep;
	}
	
	@POST
	@Produces({"application/json", "application/ds-json"})
	@Path("/bus/{pid}/promote")
	/**
	 * Promotes an object <BR>
	 * @param pid    physical ID of the object
	 * @return the promote response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response promote(@Context HttpServletRequest request, @PathParam("pid") String pid, @QueryParam("select") List<String> _select) throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		Response rep = null;

		try
		{
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			url = WSImplementation.extractURIFromActionURL(url, "promote");
			
			context.start(true);
			
			SubResponse res = WSImplementation.promote(context, url, pid, _select);
			rep = res.toResponse();
		}
		finally
		{
			if (rep != null)
			{
				context.commit();
			}
			else 
			{
				context.abort();
			}
		}

		return rep;
	}
	
	@POST
	@Produces({"application/json", "application/ds-json"})
	@Path("/bus/{pid}/demote")
	/**
	 * Demotes an object <BR>
	 * @param pid    physical ID of the object
	 * @return the demote response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response demote(@Context HttpServletRequest request, @PathParam("pid") String pid, @QueryParam("select") List<String> _select) throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		Response rep = null;

		try
		{
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			url = WSImplementation.extractURIFromActionURL(url, "demote");
			
			context.start(true);
			
			SubResponse res = WSImplementation.demote(context, url, pid, _select);
			rep = res.toResponse();
		}
		finally
		{
			if (rep != null)
			{
				context.commit();
			}
			else 
			{
				context.abort();
			}
		}

		return rep;
	}
	
	@POST
	@Produces({"application/json", "application/ds-json"})
	@Path("/bus/{pid}/reserve")
	/**
	 * Reserves an object on behalf of the given user <BR>
	 * @param pid    physical ID of the object
	 * @return the reserve response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response reserve(@Context HttpServletRequest request, @PathParam("pid") String pid, @QueryParam("user") String _user, @QueryParam("comment") String _comment, @QueryParam("select") List<String> _select) throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		Response rep = null;

		try
		{
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			url = WSImplementation.extractURIFromActionURL(url, "reserve");
			
			context.start(true);
			
			SubResponse res = WSImplementation.reserve(context, url, pid, _user, _comment, _select);
			rep = res.toResponse();
		}
		finally
		{
			if (rep != null)
			{
				context.commit();
			}
			else 
			{
				context.abort();
			}
		}

		return rep;
	}
	
	@POST
	@Produces({"application/json", "application/ds-json"})
	@Path("/bus/{pid}/unreserve")
	/**
	 * Unreserves an object <BR>
	 * @param pid    physical ID of the object
	 * @return the unreserve response
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Response unreserve(@Context HttpServletRequest request, @PathParam("pid") String pid, @QueryParam("select") List<String> _select)  throws MatrixException, IOException
	{
		matrix.db.Context context = authenticate(request);
		Response rep = null;

		try
		{
			String url = WSImplementation.getURLFromDiscoveryServices(context,request);
			url = WSImplementation.extractURIFromActionURL(url, "unreserve");
			
			context.start(true);
			
			SubResponse res = WSImplementation.unreserve(context, url, pid, _select);
			rep = res.toResponse();
		}
		finally
		{
			if (rep != null)
			{
				context.commit();
			}
			else 
			{
				context.abort();
			}
		}

		return rep;
	}
	
	
	
}
