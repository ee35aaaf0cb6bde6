/*
 * Runs the apriori miner end to end on the fourteen-row weather table and checks the text report
 * that start() returns, matching level sizes, the rule count and single rules as substrings. mine
 * builds the row and name vectors, sets the thresholds and returns the report, so the tests differ
 * only in the confidence and the last setAttributes argument.
 */
package datamining.apriori;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The miner through its public calls, on the weather table. */
class aprioriTest
{
    static final String[] WEATHER = {"sunny,hot,high,false,no", "sunny,hot,high,true,no",
        "overcast,hot,high,false,yes", "rainy,mild,high,false,yes", "rainy,cool,normal,false,yes",
        "rainy,cool,normal,true,no", "overcast,cool,normal,true,yes", "sunny,mild,high,false,no",
        "sunny,cool,normal,false,yes", "rainy,mild,normal,false,yes", "sunny,mild,normal,true,yes",
        "overcast,mild,high,true,yes", "overcast,hot,normal,false,yes", "rainy,mild,high,true,no"};

    static String mine(double minconf, int minattr)
    {
        Vector rows = new Vector();
        for (String line : WEATHER) {
            // Each row becomes a Vector of its five comma-separated tokens, in the same column
            // order as the names vector set below.
            Vector row = new Vector();
            for (StringTokenizer st = new StringTokenizer(line, ","); st.hasMoreTokens(); )
                row.addElement(st.nextToken());
            rows.addElement(row);
        }
        apriori a = new apriori();
        a.setDATAVECTOR(rows);
        a.setNAMEVECTOR(new Vector(Arrays.asList("outlook", "temp", "humidity", "windy", "play")));
        a.setAttributes(2, minconf, minattr);
        return a.start().toString();
    }

    @Test
    void levelsHoldTheDistinctFrequentItemsets()
    {
        String out = mine(0.9, 5);
        assertTrue(out.contains("Size  of L1: 12\n<br>Size  of L2: 47\n<br>Size  of L3: 39\n<br>"
            + "Size  of L4: 6\n<br>Size  of L5: 0"), out);
        assertTrue(out.contains("Total Number of Rules\t:\t58"), out);
        // outlook=overcast holds in four rows, all with play=yes, so confidence is 4/4 = 1.0 and
        // support is 4.
        assertTrue(out.contains("RULE: outlook=overcast => play=yes (Confidence = 1.0 , Support = 4)"), out);
    }

    @Test
    void levelCapAndConfidenceThresholdBoundTheRules()
    {
        // humidity=normal holds in seven rows, six of them with play=yes, so confidence is 6/7 ≈
        // 0.857: above 0.85 but below 0.9, which the last assertion relies on.
        String rule = "RULE: humidity=normal => play=yes (Confidence = 0.857";
        String out = mine(0.85, 1);
        // With the last setAttributes argument at 1, the report is expected to stop after L2, and
        // no rule joins items with "and".
        assertTrue(out.contains("Size  of L2: 47") && !out.contains("Size  of L3"), out);
        assertFalse(out.contains(" and "), out);
        assertTrue(out.contains(rule), out);
        assertFalse(mine(0.9, 1).contains(rule));
    }
}
