/*
 * Mines association rules from a table of categorical rows with the Apriori method and returns a
 * text report with HTML line breaks. Callers set the rows, column names and thresholds, then call
 * start. start tags each value with its column number, keeps the single items that meet minimum
 * support, and then repeatedly joins, prunes and support-counts larger itemsets, storing each
 * level's frequent itemsets and their counts in HASHVECTOR. AssocRules then walks those tables and
 * splits each itemset into antecedent and consequent using every subset that power produces,
 * appending to BUFFER each rule whose confidence meets the threshold. All state lives in instance
 * fields that start fills and never resets.
 */
package datamining.apriori;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class apriori {
    /**
     * Input rows, each a Vector of String values in column order, supplied by setDATAVECTOR.
     */
    Vector DATAVECTOR = new Vector();
    /**
     * The same rows after discretize, each value prefixed with its two-digit column index, so
     * equal values in different columns count as different items.
     */
    Vector DISDATA = new Vector();
    /**
     * Output of power: the subsets of the itemset currently being turned into rules, rebuilt by
     * GenRules for each itemset.
     */
    Vector POWER = new Vector();
    /**
     * One Hashtable per level from 2 upward, mapping each frequent itemset Vector to its Integer
     * support count; filled by checkSupp and read by AssocRules.
     */
    Vector HASHVECTOR = new Vector();
    /**
     * Column names indexed by column number, used by getColumn to print items as name=value.
     */
    Vector NAMEVECTOR = new Vector();

    /**
     * The report text that start returns; the level sizes, each rule and the rule total are
     * appended in that order.
     */
    StringBuffer BUFFER = new StringBuffer();

    int RULECOUNT = 0;
    /**
     * Minimum number of rows that must contain every item of an itemset for the itemset to count
     * as frequent.
     */
    int MINSUPPORT = 6;
    /**
     * Upper bound on join levels in start, not on the number of columns.
     */
    int MAXATTRIBUTES = 20;
    double MINCONFIDENCE = 0.60;

    public apriori() {
        super();
    }

    //Generate Candidates C(k)= L(k-1) (X) L(k-1)
    private Vector AprioriGen(Vector vLK1) {
        // Joins each pair of (k-1)-itemsets that share their first k-2 items into a k-itemset.
        // Joined candidates have their items in ascending column order.
        Vector vCK = new Vector();

        int t1, t2, assign;
        int p = 0;
        int vSize = vLK1.size();

        is1: for (int i = 0; i < vSize; i++) {
            is2: for (int j = 0; j < vSize; j++) {
                Vector vWORK = new Vector();
                Vector v1 = (Vector) vLK1.elementAt(i);
                Vector v2 = (Vector) vLK1.elementAt(j);

                // p is taken from v1 alone; all itemsets of one level have the same size, so v2
                // has the same length.
                p = v1.size();

                assign = 1;

                // Two itemsets are joined only when their first p-1 items are the same items.
                is3: for (int k = 0; k < p - 1; k++) {
                    if (!v1.elementAt(k).equals(v2.elementAt(k)))
                        assign = 0;
                }//end of for k

                if (assign != 0) {
                    // The two leading characters are the column index added by discretize, so
                    // "03yes" gives 3. Requiring t1 < t2 joins each pair once and never joins two
                    // values of the same column; for example "02x" and "02y" are both column 2, so
                    // they are not joined.
                    t1 = new Integer(((String) v1.elementAt(p - 1)).substring(0, 2)).intValue();
                    t2 = new Integer(((String) v2.elementAt(p - 1)).substring(0, 2)).intValue();

                    if (t1 < t2) {
                        for (int l = 0; l < p; l++) {
                            vWORK.addElement(v1.elementAt(l));
                        }//end of for l==0

                        // The result is v1's p items plus v2's last item; for p = 1 the prefix
                        // loop is empty, so every pair of single items from different columns is
                        // joined.
                        vWORK.addElement(v2.elementAt(p - 1));

                        //Prune the candidates whose subsets are not In L
                        if (prune(vLK1, vWORK) == true) {
                            vCK.addElement(vWORK);
                        }
                    }//end of if t1 <t2
                }//end of if assign !=0
            }//end of is2
        }//end of is1

        return vCK;
    }

    //AssocRules
    private void AssocRules() {
        // Turns every frequent itemset of size 2 or more into rules; single items are never put
        // into HASHVECTOR, so they produce no rules.
        Vector vKey = null;
        Hashtable hashLK = null;
        Enumeration enumLK = null;

        for (int a = 0; a < HASHVECTOR.size(); a++) {
            hashLK = (Hashtable) HASHVECTOR.elementAt(a);
            enumLK = hashLK.keys();

            //Apply AssocRules  to  one hashtable at a time.
            while (enumLK.hasMoreElements() == true) {
                vKey = (Vector) enumLK.nextElement();
                GenRules(vKey, (Integer) hashLK.get(vKey));
            }
        }
    }

    /**
     * Tests each non-empty subset X of the itemset as an antecedent. Confidence is
     * support(itemset) / support(X); for example, a support of 8 over an antecedent support of 10
     * gives 0.8, which meets the default 0.60.
     */
    private void GenRules(Vector vKey, Integer LKTran) {
        Vector vKeyN = new Vector();
        Vector vDIFF = null;
        double count1 = LKTran.doubleValue();
        double count2, divide = 0.0;
        Double dXYZ = null;

        // power removes elements from the Vector it is given, so it works on this copy and leaves
        // the hashtable key unchanged.
        for (int t = 0; t < vKey.size(); t++)
            vKeyN.addElement((String) vKey.elementAt(t));

        //Generate POWERset from vKeyN.
        POWER = new Vector();
        power(vKeyN);

        int COUNTXYZ = POWER.size();

        for (int u = 0; u < COUNTXYZ; u++) {
            Vector vMEM = (Vector) POWER.elementAt(u);
            Integer intSubSupp = findSupp(vMEM);
            count2 = intSubSupp.doubleValue();
            divide = (count1 / count2);
            dXYZ = new Double(divide);

            // subtract works on a copy so the key itemset stays intact
            vDIFF = subtract(new Vector(vKey), vMEM);
            // The full itemset is one of the subsets, and it leaves an empty consequent, so the
            // size check skips it.
            if (divide >= MINCONFIDENCE && vDIFF.size() != 0) {
                printRules(vMEM, vDIFF, dXYZ, LKTran);
                RULECOUNT++;
            }
            vDIFF = null;
        }
    }

    //Prune all Infrequent Subsets
    private boolean prune(Vector vLK1, Vector vWORK) {
        // The candidate is kept only if every subset formed by dropping one item appears among the
        // previous level's itemsets.
        Vector v2 = new Vector();
        int a, b;

        Vector vss = new Vector();
        String s = "";

        // create all possible subsets of cand. by dropping one element at a time.
        for (int x = 0; x < vWORK.size(); x++) {
            vss = new Vector();
            for (int y = 0; y < x; y++) {
                s = (String) vWORK.elementAt(y);
                vss.addElement(s);
            }

            for (int z = x + 1; z < vWORK.size(); z++) {
                s = (String) vWORK.elementAt(z);
                vss.addElement(s);
            }
            // For the candidate [a,b,c] the subsets built are [b,c], [a,c] and [a,b], each kept in
            // the candidate's item order.
            v2.addElement(vss);
        }

        // Check if subsets of cand. are frequent counted in L

        b = 1;
        // Matching is position by position, which works because candidates and frequent itemsets
        // both hold their items in ascending column order.
        s:
            for (int s1 = 0; s1 < v2.size(); s1++) {
                Vector vs1 = (Vector) v2.elementAt(s1);

                a = 0;
                c:
                    for (int s2 = 0, t = vLK1.size(); s2 < t; s2++) {
                        Vector vs2 = (Vector) vLK1.elementAt(s2);
                        // A previous-level itemset whose size differs from the subset prints a
                        // message and ends the JVM through System.exit.
                        if (vs2.size() != vs1.size()) {
                            System.out.println("Fatal error :  c(k-1) != L");
                            System.exit(0);
                        }

                        boolean bSub = true;
                        for (int m = 0; m < vs1.size(); m++) {
                            String s11 = (String) vs2.elementAt(m);
                            String s22 = (String) vs1.elementAt(m);

                            if (!s11.equals(s22))
                                bSub = false;
                        }

                        if (bSub) {
                            a = 1;
                            break c;
                        }
                    }

                // One subset with no match rejects the candidate, so scanning stops at that point.
                if (a == 0) {
                    b = 0;
                    break s;
                }
            }

        if (b != 0)
            return true;
        else
            return false;
    }

    //checkSupp
    private Vector checkSupp(Vector vWORKK) {
        // Counts, for each candidate, the rows in DISDATA that contain all of its items, and
        // returns the candidates whose count reaches MINSUPPORT.
        Vector vLK = new Vector();
        Vector vWORK1 = null;
        Vector vItemSets = null;
        int count = 0;

        Hashtable hashIn = new Hashtable();
        boolean assign = false;
        for (int j = 0, l = vWORKK.size(); j < l; j++) {

            //Checking DISDATA Vector for support

            assign = false;
            count = 0;
            vWORK1 = (Vector) vWORKK.elementAt(j);

            ui:
                for (int ui = 0, uj = DISDATA.size(); ui < uj; ui++) {
                    vItemSets = (Vector) DISDATA.elementAt(ui);

                    assign = false;
                    if (myContains((String) vWORK1.elementAt(0), vItemSets) == true) {
                        assign = true;
                        u:
                            for (int u1 = 1; u1 < vWORK1.size(); u1++) {
                                if (myContains((String) vWORK1.elementAt(u1), vItemSets) == false) {
                                    assign = false;
                                    break u;
                                }
                            }//end of for

                    }
                    if (assign == true)
                        count++;
                }//end of for ui

            // Frequent candidates go both into the returned list for the next join and into this
            // level's table with their counts for rule generation.
            if (count >= MINSUPPORT) {
                vLK.addElement(vWORK1);
                hashIn.put(vWORK1, new Integer(count));
            }

        }//end of for j

        // An empty level adds no table, so HASHVECTOR only holds levels that have at least one
        // frequent itemset.
        if (hashIn.size() > 0)
            HASHVECTOR.addElement(hashIn);

        return vLK;
    }//End of method

    //Discretized All IDs.
    private Vector discretize() {
        // Builds DISDATA from DATAVECTOR by prefixing each value with its column position and
        // returns the DISDATA field itself.
        Vector vA1 = null;
        Vector vA2 = null;
        String sZEROS = "";
        String sNO = "";

        for (int u = 0, uu = DATAVECTOR.size(); u < uu; u++) {
            vA1 = (Vector) DATAVECTOR.elementAt(u);
            vA2 = new Vector();

            int COLUMN = 0;

            //a single Row (Transaction)
            for (int j = 0, l = vA1.size(); j < l; j++) {
                sZEROS = "";
                // Columns below 10 get a leading zero, so column 3 with value "yes" becomes
                // "03yes" and column 12 becomes "12yes".
                if (COLUMN < 10) {
                    sZEROS = new StringBuffer("0").append(COLUMN).toString();
                } else {
                    sZEROS = String.valueOf(COLUMN);
                }

                sNO = (String) vA1.elementAt(j);
                sNO = new StringBuffer(String.valueOf(sZEROS)).append(sNO).toString();
                COLUMN++;

                vA2.addElement(sNO);
            }

            DISDATA.addElement(vA2);
            vA1 = null;
        }

        return DISDATA;
    }

    //find Support
    private Integer findSupp(Vector s) {
        // Returns the number of rows in DISDATA that contain every item of s; GenRules uses this
        // as the antecedent's support. s must not be empty, because element 0 is read first.
        Vector vD = null;
        boolean assign = false;
        int count = 0;

        for (int k = 0, l = DISDATA.size(); k < l; k++) {
            vD = (Vector) DISDATA.elementAt(k);
            assign = false;

            //Search thru the row.
            if (myContains((String) s.elementAt(0), vD) == true) {
                assign = true;
                if (s.size() > 1) { //more than one elements in a set.
                    for (int i = 1; i < s.size(); i++) {
                        if (myContains((String) s.elementAt(i), vD) == false) {
                            assign = false;
                            break;
                        }
                    } //end of for i <s.length

                }//end of (s.size()>1)
            }

            if (assign == true)
                count++;
        }//end of for k

        return new Integer(count);
    }//end of method

    /**
     * Converts a tagged item such as "03yes" into NAMEVECTOR's entry at index 3, followed by
     * "=yes".
     */
    private String getColumn(String temp) {
        String s = "";

        Integer intColumn = new Integer(temp.substring(0, 2));
        s = (String) NAMEVECTOR.elementAt(intColumn.intValue());

        s = new StringBuffer(String.valueOf(s)).append("=").append(temp.substring(2)).toString();

        return s;
    }

    //Adding all member counts in DISDATA
    private Vector makeL(Vector v) {
        // Counts each tagged item across all rows and returns the items with a count of at least
        // MINSUPPORT, each wrapped as a one-element Vector. The result follows Hashtable key
        // order.
        Hashtable hashIN = new Hashtable();
        String s0 = null;
        Integer sCount = null;
        Vector VL = new Vector();
        Vector vInner = null;
        Vector temp = null;
        int intCount = 0;
        int vLsize = v.size();

        //get a row ( A single Transaction)
        for (int p = 0; p < vLsize; p++) {
            vInner = (Vector) v.elementAt(p);
            int vtemp = vInner.size();

            //get every element in the vector
            for (int q = 0; q < vtemp; q++) {
                s0 = (String) vInner.elementAt(q);
                sCount = new Integer(1);

                Integer intTemp = (Integer) hashIN.get(s0);

                // Column tags make items in one row distinct, so each item's count equals the
                // number of rows that contain it.
                if (intTemp == null) {
                    hashIN.put(s0, sCount);
                } else {
                    intCount = intTemp.intValue();
                    sCount = new Integer(++intCount);
                    hashIN.put(s0, sCount);
                }//end of else
            }//end of for q
        }//end of for p

        intCount = 0;
        Enumeration Enum = null;

        //getting the key from the hashIN and find the support counts
        Enum = hashIN.keys();

        s0 = null;
        sCount = null;
        Integer intTemp = null;
        temp = null;

        while (Enum.hasMoreElements() == true) {
            s0 = (String) Enum.nextElement();

            intTemp = (Integer) hashIN.get(s0);
            intCount = intTemp.intValue();

            if (intCount >= MINSUPPORT) {
                temp = new Vector();
                temp.addElement(s0);
                VL.addElement(temp);
            }
        }

        return VL;
    }

    //Check if the vector contains the desired item
    private boolean myContains(String sCAND, Vector vItemSets) {
        // Linear search that compares with equals; it returns false for an empty Vector.
        boolean found = false;

        for (int k = 0; k < vItemSets.size(); k++) {

            String sItem = (String) vItemSets.elementAt(k);
            if (sCAND.equals(sItem)) {
                found = true;
                break;
            }//end if
        }
        return found;
    }//end of method

    /**
     * Recursively fills POWER with every non-empty subset of vKeyN, which is 2^n - 1 subsets for n
     * items, and empties vKeyN while doing so. The returned Vector matters only as null for empty
     * input or non-null otherwise.
     */
    private Vector power(Vector vKeyN) {
        if (vKeyN.size() < 1)
            return null;

        Vector vMAIN = new Vector();
        Vector vHEAD = new Vector();
        Vector vSUBSET = new Vector();
        Vector vTEMP = new Vector();

        vHEAD.addElement((String) vKeyN.elementAt(0));
        vKeyN.removeElementAt(0);

        // POWER already holds the subsets of the remaining items here; each gets a copy with the
        // head added in front, and then the head alone is added.
        if (power(vKeyN) != null) {
            int size = POWER.size();

            // size is read before the loop, so subsets added inside the loop are not extended
            // again. For [a,b], POWER ends as [b], [a,b], [a].
            for (int m = 0; m < size; m++) {
                vTEMP = new Vector();

                vTEMP.addElement((String) vHEAD.elementAt(0));
                vSUBSET = (Vector) POWER.elementAt(m);

                for (int n = 0, o = vSUBSET.size(); n < o; n++)
                    vTEMP.addElement((String) vSUBSET.elementAt(n));

                vMAIN.addElement(vTEMP);
                vMAIN.addElement(vHEAD);
                POWER.addElement(vTEMP);
            }

            POWER.addElement(vHEAD);
            return vMAIN;
        } else {
            vMAIN.addElement(vHEAD);
            POWER.addElement(vHEAD);
            return vMAIN;
        }
    }
    //end of power method

    private void printRules(Vector vMEM, Vector vDIFF, Double dXYZ, Integer Count) {
        // Writes a line of the form "RULE: X1 and X2 => Y1 (Confidence = c , Support = n)", where
        // n is the support count of the full itemset.
        StringBuffer sbMESSAGE = null;

        if (vDIFF.size() != 0) {
            sbMESSAGE = new StringBuffer();

            sbMESSAGE.append("RULE: ");
            sbMESSAGE.append(getColumn((String) vMEM.elementAt(0)));
            for (int x = 1, y = vMEM.size(); x < y; x++) {
                sbMESSAGE.append(new StringBuffer(" and ").append(getColumn((String) vMEM.
                        elementAt(x))).toString());
            }
            sbMESSAGE.append(" => ");
            sbMESSAGE.append(getColumn((String) vDIFF.elementAt(0)));
            for (int i = 1, j = vDIFF.size(); i < j; i++) {
                sbMESSAGE.append(new StringBuffer(" and ").append(getColumn((String) vDIFF.
                        elementAt(i))).toString());
            }

            sbMESSAGE.
                    append(new StringBuffer(" (Confidence = ").append(dXYZ.doubleValue()).append(
                            " , Support = ").append(Count.intValue()).append(")").
                           toString());

            BUFFER.append("\n<br>");
            BUFFER.append(sbMESSAGE.toString());

            sbMESSAGE = null;
        }

        vMEM = null;
        vDIFF = null;
        dXYZ = null;
        Count = null;
    }

    //Remove elements from KeyN(XYZ) if its present in vMem(X)
    private Vector subtract(Vector v1, Vector v2) {
        // Removes from v1, in place, the first element equal to each element of v2, and returns
        // v1.
        Vector vKn1 = null;
        Vector vKn2 = null;
        String sMem = null;

        vKn1 = v1;
        vKn2 = v2;
        int s1 = vKn2.size();

        for (int m = 0; m < s1; m++) {
            sMem = (String) vKn2.elementAt(m);
            int s2 = vKn1.size();

            for (int k = 0; k < s2; k++) {
                if (sMem.equals((String) vKn1.elementAt(k)) == true) {
                    vKn1.removeElementAt(k);
                    break;
                }
            }
        }

        vKn1 = null;
        vKn2 = null;
        sMem = null;

        return v1;
    }//end of method

    /**
     * Sets minimum support (S), minimum confidence (F) and the maximum number of join levels (U);
     * call it before start.
     */
    public void setAttributes(int S, double F, int U) {
        MINSUPPORT = S;
        MINCONFIDENCE = F;
        MAXATTRIBUTES = U;
    }

    public void setDATAVECTOR(Vector v) {
        DATAVECTOR = v;
    }

    public void setNAMEVECTOR(Vector v) {
        NAMEVECTOR = v;
    }

    /**
     * Runs the whole mining process; DATAVECTOR and NAMEVECTOR must be set first. Each loop pass
     * turns L(k-1) into L(k) and appends its size.
     */
    public StringBuffer start() {
        Vector vLK1 = null;
        //Discretize the ItemSets
        vLK1 = discretize();

        //Create L and Prune infrequent subsets and create L(k)
        vLK1 = makeL(vLK1);
        // count is the level number printed for the next level to be built; L1 is reported before
        // the loop.
        int count = 2;
        BUFFER.append("\n<br>");
        BUFFER.append(new StringBuffer("Size  of L").append((count - 1)).append(": ").
                      append(vLK1.size()).toString());

        int attrib = 0;
        // Stops at the first empty level or after MAXATTRIBUTES levels, whichever comes first.
        while (vLK1.size() != 0 && attrib < MAXATTRIBUTES) {
            BUFFER.append("\n<br>");

            //generate candidates
            vLK1 = AprioriGen(vLK1);

            //check for support
            vLK1 = checkSupp(vLK1);

            BUFFER.append(new StringBuffer("Size  of L").append(count).append(": ").append(vLK1.
                    size()).toString());

            count++;
            attrib++;
        }

        BUFFER.append("\n<br>");

        // Rules are generated only after every level is complete, because they read all of
        // HASHVECTOR.
        AssocRules();
        BUFFER.append("\n<br>");

        BUFFER.append(new StringBuffer("Total Number of Rules\t:\t").append(RULECOUNT).toString());

        return BUFFER;

    }//end of start

}
