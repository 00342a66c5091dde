/*
 * Exposes a stored processing-instruction record, addressed by page and record index, as a DOM
 * ProcessingInstruction. The target serves as the node name and as getName. The data serves as the
 * node value, the string value and asString. The link getters and setters delegate to the record's
 * parent and sibling accessors.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionNode extends ProcessingInstructionRecord implements ProcessingInstruction {

   public ProcessingInstructionNode(PageHandle page, int recordIndex) {
      super(page, recordIndex);
   }

   public static ProcessingInstructionNode create(MinetraDocument document, String target, String data) {
      // Null target and data become empty strings before createNode stores them.
      if (target == null) {
         target = "";
      }

      if (data == null) {
         data = "";
      }

      return createNode(document, 2, 4, target, data);
   }

   public MinetraDocument getDocument() {
      return this.getOwnerNode();
   }

   public MinetraDocument getOwnerMinetraDocument() {
      return getDocument();
   }

   @Override
   public void attachParent(DomNode dm) {
      this.setParent(dm);
   }

   @Override
   public void attachNext(DomNode dm) {
      this.setNextSibling(dm);
   }

   @Override
   public void attachPrevious(DomNode dm) {
      this.setPrevSibling(dm);
   }

   @Override
   public DomNode getParentLink() {
      return this.getParent();
   }

   @Override
   public DomNode getNextLink() {
      return this.readNextSibling();
   }

   @Override
   public DomNode getPreviousLink() {
      return this.getPrevSibling();
   }

   @Override
   public String getData() {
      return this.getValue();
   }

   @Override
   public short getNodeType() {
      // 7 is the DOM PROCESSING_INSTRUCTION_NODE constant.
      return 7;
   }

   @Override
   public void setData(String data) {
      // checkWritable runs first; a null value is then stored as an empty string.
      this.checkWritable();
      if (data == null) {
         data = "";
      }

      this.setValue(data);
   }

   /**
    * Builds a new node in doc from the target and data only; copyTo delegates here.
    */
   public ProcessingInstructionNode cloneInto(MinetraDocument doc) {
      return doc.newProcessingInstruction(this.getTarget(), this.getData());
   }

   @Override
   public String getName() {
      return this.getTarget();
   }

   @Override
   public String getNodeName() {
      return this.getTarget();
   }

   @Override
   public String getNodeValue() {
      return this.getData();
   }

   @Override
   public void setNodeValue(String nodeValue) {
      this.setData(nodeValue);
   }

   @Override
   public String asString() {
      return this.getData();
   }

   /**
    * getSchemaTypeCode and getValueType return the same code.
    */
   public short getSchemaTypeCode() {
      return 318;
   }

   @Override
   public short getValueType() {
      return 318;
   }

   @Override
   public String getStringValue() {
      return this.getData();
   }

   @Override
   public DomNode copyTo(MinetraDocument xd) {
      return this.cloneInto(xd);
   }

    @Override
    public DomNode getNextSibling() {
        // getNextLink reads readNextSibling rather than getNextSibling, so this override does not
        // call itself.
        return this.getNextLink();
    }

    @Override
    public DomNode getPreviousSibling() {
        return this.getPreviousLink();
    }
}
