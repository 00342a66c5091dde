/*
 * Evaluates a grouping clause in two phases. evaluate runs eagerly: it binds each item of
 * groupieExpr into the slot at groupieNodeAddress and evaluates dvCallExpr to get that item's
 * keys. For each key it re-evaluates groupedExpr and appends every item to the key's list in a
 * HashMap. GroupByResult then walks the map lazily. Per key it binds the key at groupieAddress and
 * its list at fullGroupedAddress, then evaluates nextExpr and yields its items, moving to the next
 * key when they run out. Groups come out in HashMap iteration order, not input order, and keys are
 * matched by XPathValue's equals and hashCode.
 */
package minetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupByExpression extends ExpressionBase {
    
    public final ExpressionBase groupieExpr;
    public final ExpressionBase groupedExpr;
    public final ExpressionBase dvCallExpr;
    public final ExpressionBase nextExpr;
    
    /**
     * Slot addresses in the QueryContext: groupieNodeAddress is bound while the map is collected,
     * and the other two are bound by GroupByResult when groups are emitted.
     */
    private final int groupieNodeAddress;
    private final int groupieAddress;
    private final int fullGroupedAddress;
    
    public GroupByExpression(ParseLocation info, ExpressionBase groupie, ExpressionBase grouped,
            ExpressionBase dvCall, ExpressionBase next,
            int groupieNodeAddress, int groupieAddress, int fullGroupedAddress) {
        super(info);
        
        this.groupieNodeAddress = groupieNodeAddress;
        this.groupieAddress = groupieAddress;
        this.fullGroupedAddress = fullGroupedAddress;
        
        this.groupieExpr = groupie;
        this.groupedExpr = grouped;
        this.dvCallExpr = dvCall;
        this.nextExpr = next;
        
    }
    
    @Override
    public SequenceResult evaluate(QueryContext context, boolean ordered) {
     
        Map<XPathValue, List<XPathValue>> groupedValues = new HashMap<XPathValue, List<XPathValue>>();
        
        SequenceResult groupieIter = groupieExpr.evaluate(context, ordered);
        ValueHolder singleGroupieNode = new ValueHolder();
        
        // The holder is bound once and then mutated per item, so dvCallExpr and groupedExpr see
        // the current item without being rebound each iteration.
        context.bind(groupieNodeAddress, singleGroupieNode);
        
         XPathValue currGroupieNode;
        
        while ((currGroupieNode = groupieIter.nextValue()) != null) {
        
          singleGroupieNode.setValue(currGroupieNode);
        
          // One item can yield several keys; its grouped items are then added under each of them.
          SequenceResult dvIter = dvCallExpr.evaluate(context, false);
          XPathValue currAtomizedGroupie;
          
          while ((currAtomizedGroupie = dvIter.nextValue()) != null) {
                
              // groupedExpr is re-evaluated once per key, not once per item. Example: item x with
              // keys 1 and 2 and grouped [a], then item y with key 1 and grouped [b], gives the
              // map {1:[a,b], 2:[a]}.
              SequenceResult groupedIter = groupedExpr.evaluate(context, ordered);
              
              XPathValue currGrouped;
              
              while ((currGrouped = groupedIter.nextValue()) != null) {
                  
                  // A key is only put when at least one grouped item exists for it, so a key whose
                  // groupedExpr yields nothing produces no group.
                  if (groupedValues.containsKey(currAtomizedGroupie)) {
                      groupedValues.get(currAtomizedGroupie).add(currGrouped);
                  }else {
                      List list = new ArrayList<XPathValue>();
                      list.add(currGrouped);
                      groupedValues.put(currAtomizedGroupie, list);
                      
                  }
                  
              }
              
          }

       }
        
        return new GroupByResult(context, ordered, groupedValues);
        
    }
    
    @Override
    public SequenceTypeInfo resultType(){
        SequenceTypeInfo sub = nextExpr.resultType();
        sub.setCardinality((short) 1);
        return sub;
    }
    
    public static int getGroupieAddress(GroupByExpression expression) {
        return expression.groupieAddress;
    }
    
    public static int getFullGroupedAddress(GroupByExpression expression) {
        return expression.fullGroupedAddress;
    }

    /**
     * Built from an already complete map; the constructor binds the two slots and evaluates
     * nextExpr for the first key right away.
     */
    class GroupByResult extends SequenceResult {
        
        public final GroupByExpression outer = GroupByExpression.this;
        
        private SequenceResult currentValues;
         
        private Map<XPathValue, List<XPathValue>> groupedValues; 
        private Iterator<XPathValue> keyIterator;
        
        private boolean ordered;
        
        private boolean exhausted = false;
        
        public final ValueHolder groupieNode = new ValueHolder();
        public final Binding groupedNodes = new Binding();
        
        public GroupByResult(QueryContext context, boolean ordered, Map<XPathValue, List<XPathValue>> groupedValues) {
            super(context);
            this.ordered = ordered;
            this.groupedValues = groupedValues;
            context.bind(GroupByExpression.getGroupieAddress(outer), groupieNode);
            context.bind(GroupByExpression.getFullGroupedAddress(outer), groupedNodes);
            
            keyIterator = groupedValues.keySet().iterator();
            
            // With an empty map, advance sets exhausted at once and currentValues stays null;
            // nextValue then returns null without reading it.
            advance();
            
        }
        
        private void advance() {
            if (keyIterator.hasNext()) {
                XPathValue current = keyIterator.next();
                groupieNode.setValue(current);
                groupedNodes.setValues(groupedValues.get(current));
                currentValues = outer.nextExpr.evaluate(context, ordered);
                
            }else {
                // After the last key, the map and iterator are dropped, and exhausted keeps every
                // later call returning null.
                exhausted = true;
                groupedValues = null;
                keyIterator = null;
            }
        }
        
 @Override
        public XPathValue nextValue() {
            
            if (exhausted) {
                return null;
                
            }else {
                // Keeps advancing while the current group is empty and keys remain; once the last
                // group is empty too, null is returned as the end of the sequence.
                XPathValue val = currentValues.nextValue();
                
                // A group whose results are all filtered out gives nothing; the next group is read.
                while (val == null && keyIterator.hasNext()) {
                    advance();
                    val = currentValues.nextValue();
                }
                return val;
            }
            
        }
        
    public int getFlags() {
        return 0;
    }
    
    }
}
