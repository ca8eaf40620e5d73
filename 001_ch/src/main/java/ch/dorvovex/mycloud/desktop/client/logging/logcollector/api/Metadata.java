/*
 * Immutable pair of per-statement metadata, a timestamp with extra info, and request-wide
 * metadata, the client id, used as the metadata part of a LogDataRequest.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector.api;

public class Metadata {
    private final SingleStatementMetadata singleStatement;
    private final AllStatementsMetadata allStatements;

    public Metadata(SingleStatementMetadata singleStatement, AllStatementsMetadata allStatements) {
        this.singleStatement = singleStatement;
        this.allStatements = allStatements;
    }

    public SingleStatementMetadata getSingleStatement() {
        return singleStatement;
    }

    public AllStatementsMetadata getAllStatements() {
        return allStatements;
    }
}
