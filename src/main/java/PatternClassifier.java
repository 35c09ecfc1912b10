/**
 * Reduces an int sequence to a comma-terminated row of seven fields, whose column names
 * getFlagNames gives in the same order. classifySequence makes one pass that tracks order,
 * constancy, zero and 0/1 content, checks every pair for repeats and collects distinct values.
 */
public final class PatternClassifier
{

    public final String getFlagNames()
    {
        return "inc,dec,constant,unique,allzero,flag,uniquevals,";
    }
    
    public final String classifySequence(int[] values)
    {
        boolean increasing = true;
        boolean decreasing = true;
        boolean constant = true;
        boolean unique = true;
        boolean allZero = true;
        boolean flag = true;
        int[] uniqueValues = new int[values.length];
        int uniqueValueCount = 0;

        for (int i = 0; i < uniqueValues.length; i++)
            uniqueValues[i] = -1;

        // -1 marks no previous value, so the first element, and any element after a -1, skips the
        // order and constancy checks.
        int lastValue = -1;

        boolean validDec = false;
        boolean validInc = false;

        for (int i = 0; i < values.length; i++)
        {
            int current = values[i];

            if (current < lastValue && lastValue != -1)
                increasing = false;
            else if (current > lastValue && lastValue != -1)
                validInc = true;

            if (current > lastValue && lastValue != -1)
                decreasing = false;
            else if (current < lastValue && lastValue != -1)
                validDec = true;

            if (current != lastValue && lastValue != -1)
                constant = false;

            if (current != 0)
                allZero = false;

            if (current != 0 && current != 1) flag = false;

            for (int j = 0; j < values.length; j++)
            {
                if (j == i) continue;

                if (values[i] == values[j])
                    unique = false;
            }

            boolean found = false;
                            
            // The search covers only the filled prefix, so the -1 fill beyond uniqueValueCount is
            // never read.
            for (int j = 0; j < uniqueValueCount; j++ )
            {
                if (uniqueValues[j] == current)
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                uniqueValues[uniqueValueCount++] = current;

            lastValue = current;
        }

        // A run with no strict rise or fall counts as neither, so [3,3] is constant but not
        // increasing, while [0,1,1] is increasing.
        increasing = increasing && validInc;
        decreasing = decreasing && validDec;

        // An empty array gives "0,0,1,1,1,1,0,", and [0,1,1] gives "1,0,0,0,0,1,2,".
        String result = "";

        result += (increasing ? "1," : "0,");
        result += (decreasing ? "1," : "0,");
        result += (constant ? "1," : "0,");
        result += (unique ? "1," : "0,");
        result += (allZero ? "1," : "0,");
        result += (flag ? "1," : "0,");
        result += (uniqueValueCount + ",");

        return result;
    }
}
