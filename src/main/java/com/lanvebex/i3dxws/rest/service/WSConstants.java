/*
 * Holds shared constants and two enums, one for resource metatypes and one for actions on a
 * resource, each parsed from a request string by its build method. Both build methods go through
 * buildEnum, which matches constant names exactly and case-sensitively, so "Bus" fails where "bus"
 * succeeds; a failure is logged and becomes a WebApplicationException with the status chosen by
 * the caller.
 */
package com.lanvebex.i3dxws.rest.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WSConstants 
{
	static final int CHUNK_SIZE = 60;
	// path conditions
	public static final String STARTS_WITH_ANY = "startswithany";
	public static final String STARTS_WITH_SEQUENCE = "startswithsequence";
	public static final String ENDS_WITH_ANY = "endswithany";
	public static final String ENDS_WITH_SEQUENCE = "endswithsequence";
	public static final String CONTAINS_ANY = "containsany";
	public static final String CONTAINS_SEQUENCE = "containssequence";

	public static String SELECT_PHYSICALID = "physicalid";

	/**
	 * Membership set for checking a path condition name; it holds exactly the six lowercase
	 * constants above.
	 */
	static Set<String> PATH_CONDITIONS = new HashSet<String>(Arrays.asList(STARTS_WITH_ANY,STARTS_WITH_SEQUENCE,ENDS_WITH_ANY,ENDS_WITH_SEQUENCE,CONTAINS_ANY,CONTAINS_SEQUENCE));

	public static final Status METHOD_NOT_ALLOWED = Status.fromStatusCode(405);

	enum MetaType {
	    bus,rel,path;

	    /**
	     * The rel metatype is called "connection" in MQL; bus and path use their enum names
	     * unchanged.
	     */
	    public String getMQLType() {
	        if (this.equals(rel)) {
	            return "connection";
	        } else {
	            return toString();
	        }
	    }

	    /**
	     * One-letter prefix per metatype; the default branch throws for any constant that has no
	     * case here.
	     */
	    public char getPrefix() {
	        switch(this) {
	            case bus:
	                return 'B';
	            case rel:
	                return 'R';
	            case path:
	                return 'P';
	            default:
	                throw new RuntimeException("Unknown metatype: " + toString());
	        }
	    }

	    public static MetaType build(final String typeStr, final Status statusOnFailure) {
	        return WSConstants.buildEnum(MetaType.class, typeStr, statusOnFailure);
	    }
	}
	enum ActionOnResource {approve, unsign, promote, demote, reserve, unreserve, expand;

		public static ActionOnResource build(final String typeStr, final Status statusOnFailure) {
			return WSConstants.buildEnum(ActionOnResource.class, typeStr, statusOnFailure);
		}
	}
	// Unknown names are reported to the client with the given status
	private static <E extends Enum<E>>
	    E buildEnum(final Class<E> clazz, final String value, final Status statusOnFailure)
	{
	    try {
	        // A null name makes Enum.valueOf throw NullPointerException, which this catch does not
	        // turn into the chosen status.
	        return Enum.valueOf(clazz, value);
	    } catch(IllegalArgumentException e) {
	        _logger.catching(e);
	        throw new WebApplicationException(statusOnFailure);
	    }
	}
	private static final XLogger _logger = XLoggerFactory.getXLogger(WSConstants.class);

}
