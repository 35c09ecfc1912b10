public final class PatternClassifier
{

    /**
     * The names come in the same order as the fields classifySequence returns.
     */
    public final String getFlagNames()
    {
        return "inc,dec,constant,unique,allzero,flag,uniquevals,";
    }
    
    /**
     * Returns seven comma-terminated fields. For example, [3,3,5] gives "1,0,0,0,0,0,2," and an
     * empty array gives "0,0,1,1,1,1,0,".
     */
    public final String classifySequence(int[] values)
    {
        boolean incDown = true;
        boolean decDown = true;
        boolean constantVolume = true;
        boolean uniqueOnYAxis = true;
        boolean allZero = true;
        boolean flags = true;
        // Sized to the input because every value could be distinct.
        int[] uniqueVolumeHistograms = new int[values.length];
        int uniqueVolumeHistogramsCount = 0;

        for (int i = 0; i < uniqueVolumeHistograms.length; i++)
            uniqueVolumeHistograms[i] = -1;

        // -1 means no previous value, so an element that follows a -1 in the input is not compared
        // with it.
        int lastValue = -1;

        boolean validDec = false;
        boolean validInc = false;

        for (int i = 0; i < values.length; i++)
        {
            int current = values[i];

            if (current < lastValue && lastValue != -1)
                incDown = false;
            else if (current > lastValue && lastValue != -1)
                validInc = true;

            if (current > lastValue && lastValue != -1)
                decDown = false;
            else if (current < lastValue && lastValue != -1)
                validDec = true;

            if (current != lastValue && lastValue != -1)
                constantVolume = false;

            if (current != 0)
                allZero = false;

            if (current != 0 && current != 1) flags = false;

            // Compares each element with every other, so the cost grows with the square of the
            // length.
            for (int j = 0; j < values.length; j++)
            {
                if (j == i) continue;

                if (values[i] == values[j])
                    uniqueOnYAxis = false;
            }

            boolean found = false;
                            
            for (int j = 0; j < uniqueVolumeHistogramsCount; j++ )
            {
                if (uniqueVolumeHistograms[j] == current)
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                uniqueVolumeHistograms[uniqueVolumeHistogramsCount++] = current;

            lastValue = current;
        }

        // Rising or falling needs at least one strict step, so a constant run counts as neither.
        incDown = incDown && validInc;
        decDown = decDown && validDec;

        String result = "";

        result += (incDown ? "1," : "0,");
        result += (decDown ? "1," : "0,");
        result += (constantVolume ? "1," : "0,");
        result += (uniqueOnYAxis ? "1," : "0,");
        result += (allZero ? "1," : "0,");
        result += (flags ? "1," : "0,");
        result += (uniqueVolumeHistogramsCount + ",");

        return result;
    }
}
