import java.util.StringTokenizer;

/**
 * One predicate of a condition chain: operand, operator, operand.
 */
public final class Condition
{
	private static final String OPERATORS = " = != < > <= >= ";
	
	private int left;
	private String operator;
	private int right;
	
	/**
	 * Takes three tokens off the tokenizer. An operand is a decimal number, a hex number after $
	 * or 0x, or a name from symbols (names separated by commas) standing for the label at its
	 * position.
	 */
	public Condition(StringTokenizer tk, int[] labels, String symbols) throws Exception
	{
		left = operand(tk.nextToken(), labels, symbols);
		operator = tk.nextToken();
		if (OPERATORS.indexOf(" " + operator + " ") < 0) throw new Exception("Unknown operator " + operator);
		right = operand(tk.nextToken(), labels, symbols);
	}
	
	private static int operand(String token, int[] labels, String symbols) throws Exception
	{
		if (token.startsWith("$")) return Integer.parseInt(token.substring(1), 16);
		if (token.toLowerCase().startsWith("0x")) return Integer.parseInt(token.substring(2), 16);
		if (Character.isDigit(token.charAt(0))) return Integer.parseInt(token);
		String[] names = symbols.split(",");
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(token)) return labels[i];
		throw new Exception("Unknown symbol " + token);
	}
	
	public final String toString()
	{
		return left + " " + operator + " " + right;
	}
}
