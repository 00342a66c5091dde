/*
 * Resolves a version for a minetra:version() call. The constructor evaluates the document and
 * version-id expressions once and keeps the version-id text as a string. findVersion then reads
 * the document sequence until a versioned document's version space knows that string. findVersion
 * consumes that shared sequence, so a second call resumes after the last value read instead of
 * starting over.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

// Implementation of minetra:version()
//
// the second parameter is the label or the id of a version
public abstract class VersionLookupResult extends SequenceResult {
    private ExpressionBase documentExpr;
    private ExpressionBase versionIdExpr;
    private int line;
    private SequenceResult documents;
    private SequenceResult versionIds;
    private String versionId;

    public VersionLookupResult(QueryContext context, ExpressionBase docExpr, ExpressionBase versionIdExpr, int line) {
        super(context);
        this.documentExpr = docExpr;
        this.versionIdExpr = versionIdExpr;
        this.line = line;
        documents = documentExpr.evaluate(context, true);
        versionIds = versionIdExpr.evaluate(context, true);
        // Only the first value of the version-id sequence is used; if the sequence is empty, a
        // query error naming the call's line is raised.
        XPathValue versionIdValue = versionIds.getValue();
        if (versionIdValue == null)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLine() + ": no version id in minetra:version call");
        versionId = versionIdValue.asString();
    }

    public MinetraVersionIf findVersion() {
        // versionId is looked up first as a label, then as a version id
        for (;;) {
            // for each value in the document expression
            XPathValue value = documents.nextValue();
            // Running out of documents without a match ends the loop, and the method returns null.
            if (value == null) {
                break;
            }
            // Values that are not nodes, nodes that are not documents, and documents without
            // version info are skipped.
            if (value.isNode()) {
                if (value.asNode() instanceof MinetraDocumentIf) {
                    MinetraDocumentIf doc = (MinetraDocumentIf) value.asNode();
                    if (doc.getMinetraVersion() != null) {
                        MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
                        MinetraVersionIf foundVersion;
                        foundVersion = versionSpace.getVersionByLabel(versionId);
                        if (foundVersion == null) {
                            foundVersion = versionSpace.getVersionById(versionId);
                        }
                        if (foundVersion != null) {
                            return foundVersion;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * This is the same sequence object that findVersion advances, so reading from it moves
     * findVersion's position too.
     */
    public SequenceResult getInput() {
        return documents;
    }

    public int getLine() {
        return line;
    }
}
