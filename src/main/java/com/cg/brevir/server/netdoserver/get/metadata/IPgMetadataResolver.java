/*
 * Supplies the manifest properties that CompositGetNetDoServer uses to route requests.
 */
package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;

import java.sql.SQLException;

public interface IPgMetadataResolver {

    ManifestAdaptor extractProperties() throws SQLException;
}
