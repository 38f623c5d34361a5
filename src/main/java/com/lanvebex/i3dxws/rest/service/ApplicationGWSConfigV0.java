/*
 * Mounts a JAX-RS application at /resources/v0/model whose getServices returns GenericWebServices
 * as its only service class.
 */
package com.lanvebex.i3dxws.rest.service;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v0/model")
public class ApplicationGWSConfigV0 extends ModelerBase {

    public ApplicationGWSConfigV0() {
    }

    public Class<?>[] getServices() {

        return new Class<?>[] { GenericWebServices.class };
    }
}
