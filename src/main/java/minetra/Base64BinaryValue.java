/*
 * Holds an xs:base64Binary value as raw decoded bytes, built either from base64 text or from an
 * existing byte array, and prints it back as base64 text. Equality compares byte content, so it
 * also matches a hex binary value with the same bytes.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.util.Arrays;

import org.apache.xerces.impl.dv.util.Base64;

public class Base64BinaryValue extends SimpleValue {

   private final byte[] bytes;

   public Base64BinaryValue(String val) {
      super();
      this.bytes = Base64.decode(val);
      // Base64.decode signals malformed text by returning null, which is turned into a value error
      // here.
      if (this.bytes == null)
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Illegal value for xs:base64Binary: " + val);
   }

   public Base64BinaryValue(byte[] val) {
      super();
      // Keeps the caller's array itself, so later changes to that array change this value;
      // getBytes hands out the same array.
      this.bytes = val;
   }

   @Override
   public short getValueType() {
      return 334;
   }

   @Override
   public String getTypeName() {
      return "xs:base64Binary";
   }

   @Override
   public short getNodeType() {
      return 334;
   }

   @Override
   public String toString() {
      return Base64.encode(bytes);
   }

   public byte[] getBytes() {
      return this.bytes;
   }

   @Override
   public boolean equalTo(XPathValue v, Collator collator) {
      switch (v.getNodeType()) {
         case 334:
            // Both cases compare decoded bytes, so the encoding never affects equality; the casts
            // rely on the node type code matching the class.
            return Arrays.equals(this.bytes, ((Base64BinaryValue)v).bytes);
         case 335:
            return Arrays.equals(this.bytes, ((HexBinaryValue)v).getBytes());
         default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and " + v.getTypeName());
      }
   }

}
