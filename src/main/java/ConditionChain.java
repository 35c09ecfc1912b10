/*
 * Reads one or more conditions from a tokenizer, joined by AND and ended by THEN, keeps them in
 * order, and prints them one per line.
 */
import java.util.ArrayList;
import java.util.StringTokenizer;

public final class ConditionChain
{
	public ArrayList<Condition> conditions = new ArrayList<Condition>();
	
	public ConditionChain(StringTokenizer tk, int[] labels, String symbols) throws Exception
	{
		// A null tokenizer leaves the chain empty and throws nothing.
		if (tk==null) return;
		if (!tk.hasMoreTokens()) throw new Exception("Expected [predicate]");
		for (;;)
		{
			Condition condition = new Condition(tk, labels, symbols);
			conditions.add(condition);
			
			// The token after each condition decides what happens next; if no token is left,
			// nextToken throws NoSuchElementException.
			String token = tk.nextToken();
			if (token.toLowerCase().equals("then")) return;
			if (!token.equalsIgnoreCase("and")) throw new Exception("Expected AND|THEN");
		}
	}
	
	public final String toString()
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < conditions.size(); i++)
		{
			Condition c = conditions.get(i);
			out.append(c.toString()+"\n");
		}
		return out.toString();
	}
}
