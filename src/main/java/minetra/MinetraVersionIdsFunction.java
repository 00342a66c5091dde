/*
 * Turns an optional version-id argument into one of four action codes, then streams string ids or
 * labels out of the version spaces of the document nodes given as the first argument. Results are
 * produced one document at a time. A document's ids are gathered into a list, and nextValue hands
 * them out before it pulls the next document. Documents that are not MinetraDocumentIf nodes, that
 * have no version, or that yield no ids are skipped.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class defines the MineTra function minetra:version-ids(VERSION as
 * minetra:xvs-document? [,VERSION-ID as xs:string?]). <br>
 * VERSION specifies the documents from which the ids should be returned.
 * <br>
 * VERSION-ID is optional. If specified, the result is:
 * <ul>
 * <li>the ids of all branches, for "1"</li>
 * <li>the ids of the versions of that branch, for a branch id</li>
 * <li>the labels of that version, for a complete version id.</li>
 * </ul>
 * If VERSION-ID is not specified, the ids of all versions are returned. <br>
 * minetra minetra:xvs-document -> xs:string
 */

public class MinetraVersionIdsFunction implements FunctionDefinition
{
    public SequenceResult evaluate(
        ParseLocation info,
        QueryContext context,
        boolean ordered,
        ExpressionBase[] args)
    {
        // The source line of the first argument is kept only for the error messages the result may
        // raise. evaluate needs at least one argument to be present.
        return
            new MinetraVersionIdsResult(
                context,
                args,
                args[0].getSourceLine());
    }

    public boolean acceptsArgCount(int argc)
    {
        return (argc == 1 || argc == 2);
    }

    class MinetraVersionIdsResult extends SequenceResult
    {
        private ExpressionBase documentArg;
        private ExpressionBase versionIdArg = null;
        private int line;
        private SequenceResult documentResult;
        private SequenceResult versionIdResult;

        /**
         * action 0 means no id was given (all version ids). 1 means the id "1" (all branch ids). 2
         * means a branch id (that branch's version ids). 3 means a full version id (that version's
         * labels). -1 is replaced in the constructor.
         */
        private String versionId = null;
        private short action = -1;
        private Iterator pendingIds = null;

        public MinetraVersionIdsResult(
            QueryContext context,
            ExpressionBase[] args,
            int line)
        {
            super(context);

            documentArg = args[0];

            if (args.length == 2)
            {
                versionIdArg = args[1];
            }

            this.line = line;

            // Both arguments are evaluated eagerly in the constructor. A missing value or a null
            // string for the second argument fails at once with the source line in the message.
            documentResult = documentArg.evaluate(context, true);
            action = 0;
            if (versionIdArg != null)
            {
                versionIdResult = versionIdArg.evaluate(context, true);

                XPathValue value2 = versionIdResult.getValue();

                if (value2 == null)
                    throw new MinetraException(
                        MinetraException.XQUERY_ERROR_VALUE,
                        "line " + this.line +
                         ": no correct version id in minetra:version call");

                versionId = value2.asString();
                if (versionId == null)
                    throw new MinetraException(
                        MinetraException.XQUERY_ERROR_VALUE,
                        "line " + this.line +
                         ": no correct version id in minetra:version call");

                action = computeAction();
            }
        }

        private short computeAction()
        {
            // if versionId is specified, we check what to do with versionId
            short act;

            // "1" is tested before the token count, because it has one token and would otherwise
            // be treated as a branch.
            if (versionId.equals("1"))
            {
                // root version
                act = 1;
            }
            else
            {
                // check if versionId has a branchId x.y.z (odd) or not (even)
                StringTokenizer tokens = new StringTokenizer(versionId, ".");
                // An odd number of dot-separated parts means a branch and an even number means a
                // version. For example, "1.2.3" has three tokens and gives 2, while "1.2" has two
                // and gives 3.
                if (tokens.countTokens() % 2 == 1)
                {
                    // branch
                    act = 2;

                }
                else
                {
                    // version id
                    act = 3;
                }
            }
            return act;
        }

        public XPathValue nextValue()
        {
            // pendingIds holds the unread ids of the current document. It is null before the first
            // document has been loaded.
            if (pendingIds != null)
            {
                if (pendingIds.hasNext())
                {
                    return new StringValue((String)pendingIds.next());
                }
            }

            // The recursion is at most one level deep. loadNextVersionIds returns true only after
            // setting a non-empty iterator, so the second call always returns from pendingIds.
            if (loadNextVersionIds())
            {
                return nextValue();
            }
            else
            {
                return null;
            }
        }

        private boolean loadNextVersionIds()
        {
            XPathValue value;
            // Consumes the document sequence until one document produces at least one id. The loop
            // returns false only when the sequence is exhausted.
            while ((value = documentResult.nextValue()) != null)
            {
                if (value.isNode() && value.asNode() instanceof MinetraDocumentIf)
                {
                    MinetraDocumentIf doc = (MinetraDocumentIf)value.asNode();

                    if (doc.getMinetraVersion() != null)
                    {
                        MinetraVersionSpaceIf versionSpace =
                            doc.getMinetraVersion().getVersionSpace();
                        ArrayList nextResults = new ArrayList();

                        // A full version id is looked up directly without scanning branches. An
                        // unknown id just gives an empty list, and that document is skipped.
                        if (action == 3)
                        {
                            // ok versionId is complete, so look it up
                            // directly.
                            MinetraVersionIf version =
                                versionSpace.getVersionById(versionId);
                            if (version != null)
                            {
                                Iterator labels = version.getLabels();
                                while (labels.hasNext())
                                    nextResults.add(labels.next());
                            }

                        }
                        else
                        {
                            // not a complete versionId
                            Iterator branches = versionSpace.getBranches();

                            while (branches.hasNext())
                            {
                                MinetraBranchIf branch =
                                    (MinetraBranchIf)branches.next();
                                // Action 3 never reaches this switch. Case 2 compares the whole
                                // branch id with the given id, so only an exact branch match
                                // contributes versions.
                                switch (action)
                                {
                                    case 0 :
                                        //no versionId specified, all versions
                                        // must be added
                                        addBranchVersions(nextResults, branch);
                                        break;
                                    case 1 :
                                        // add the branch id
                                        nextResults.add(branch.getId());
                                        break;
                                    case 2 :
                                        // add all versions for this branch
                                        if (branch.getId().equals(versionId))
                                            addBranchVersions(
                                                nextResults,
                                                branch);
                                        break;
                                }
                            }
                        }
                        // An empty list is not stored, so nextValue never sees a drained iterator
                        // for a document that gave nothing.
                        if (nextResults.size() > 0)
                        {
                            pendingIds = nextResults.iterator();
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Appends each version id of the branch that is not already in the list. Duplicates are
         * removed only within one document's list, not across documents.
         */
        private void addBranchVersions(ArrayList<String> ids, MinetraBranchIf branch)
        {
            Iterator<? extends MinetraVersionIf> bVersions = branch.getVersions();

            while (bVersions.hasNext())
            {
                String id = ((MinetraVersionIf)bVersions.next()).getId();

                if (!ids.contains(id))
                    ids.add(id);
            }
        }

        public int getFlags()
        {
            return 0;
        }
    }
    
    public SequenceTypeInfo
    getSignature() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }
    
}
