/*
 * Mounts a JAX-RS application at /resources/v1/model whose getServices returns GenericWebServices
 * plus BulkServices, adding the bulk /op endpoints beside the v0 set.
 */
package com.lanvebex.i3dxws.rest.service;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v1/model")
public class ApplicationGWSConfigV1 extends ModelerBase {

    public ApplicationGWSConfigV1() {
    }

    public Class<?>[] getServices() {

        return new Class<?>[] { GenericWebServices.class
                ,BulkServices.class };
    }
}
