import java.util.ArrayList;
import java.util.StringTokenizer;

public final class ConditionChain
{
	public ArrayList conditions = new ArrayList();
	
	/**
	 * A null tokenizer leaves the chain empty. Conditions are joined by AND and end at THEN, both
	 * case-insensitive. Running out of tokens before THEN throws from nextToken.
	 */
	public ConditionChain(StringTokenizer tk, int[] labels, String symbols) throws Exception
	{
		if (tk==null) return;
		if (!tk.hasMoreTokens()) throw new Exception("Expected [predicate]");
		for (;;)
		{
			Condition a = new Condition(tk, labels, symbols);
			conditions.add(a);
			
			String x = tk.nextToken();
			if (x.toLowerCase().equals("then")) return;
			if (!x.equalsIgnoreCase("and")) throw new Exception("Expected AND|THEN");
		}
	}
	
	public final String toString()
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < conditions.size(); i++)
		{
			Condition c = (Condition)(conditions.get(i));
			out.append(c.toString()+"\n");
		}
		return out.toString();
	}
}
