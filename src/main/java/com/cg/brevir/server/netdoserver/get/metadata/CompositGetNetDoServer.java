/*
 * Routes each get request to one of two metadata servers. A request for table "kl" goes to
 * metadataServerPg when that server is configured and the manifest version reported by the
 * resolver is not earlier than "20220331". Every other request goes to metadataServer. The choice
 * is made again on each call, and the only state is the three fields fixed by the constructor.
 */
package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.netdoserver.IGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

public class CompositGetNetDoServer implements IGetNetDoServer {

    private final GetNetDoMetadataServer metadataServer;
    private final GetNetDoMetadataServer metadataServerPg;
    private final IPgMetadataResolver pgMetadataResolver;

    public CompositGetNetDoServer(GetNetDoMetadataServer metadataServer, GetNetDoMetadataServer metadataServerPg, IPgMetadataResolver pgMetadataResolver) {
        this.metadataServer = metadataServer;
        this.metadataServerPg = metadataServerPg;
        this.pgMetadataResolver = pgMetadataResolver;
    }

    /**
     * Only the exact, case-sensitive name "kl" qualifies, and the resolver is queried on every
     * such request. Versions are compared as plain strings, character by character: a version of
     * "20220401" makes compareTo negative, so this returns true, while "20211231" returns false.
     */
    private boolean processInPostgres(GetRequest input) throws SQLException {
        boolean result = "kl".equals(input.getTable());
        if (result) {
            ManifestAdaptor manifestAdaptor = pgMetadataResolver.extractProperties();
            result = "20220331"
                    .compareTo(manifestAdaptor.getBrevirLocalVersion()) <= 0;
        }
        return result;
    }

    @Override
    public GetResponse invoke(GetRequest input)
            throws SQLException, IOException, InvalidCipherTextException, CompressorException, ParserConfigurationException, SAXException {
        GetResponse result;
        // The null check comes first so that, with no second server, processInPostgres and its
        // resolver query are never run.
        if (null != metadataServerPg && processInPostgres(input)) {
            result = metadataServerPg.invoke(input);
        } else {
            result = metadataServer.invoke(input);
        }
        return result;
    }
}
