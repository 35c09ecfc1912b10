/*
 * Tests that a condition chain replaces names with their labels and hex operands with numbers. It
 * also checks that unknown joiners, symbols and operators are refused with their messages, and
 * what a pattern classifier returns for two sequences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.StringTokenizer;

import org.junit.Test;

public class ConditionChainTest
{
	/**
	 * The values for lives and level, in the order the symbols string lists them.
	 */
	static final int[] LABELS = { 1882, 1888 };
	
	static ConditionChain chain(String text) throws Exception
	{
		return new ConditionChain(new StringTokenizer(text), LABELS, "lives,level");
	}
	
	static String error(String text)
	{
		return assertThrows(Exception.class, () -> chain(text)).getMessage();
	}
	
	@Test
	public void namesStandForTheirLabels() throws Exception
	{
		ConditionChain chain = chain("lives < 3 AND level = $10 THEN");
		assertEquals(2, chain.conditions.size());
		// Each condition prints on its own line: lives becomes 1882 and $10 becomes 16.
		assertEquals("1882 < 3\n1888 = 16\n", chain.toString());
		assertEquals("1888 >= 255\n", chain("level >= 0xFF then").toString());
	}
	
	@Test
	public void refusesWhatItCannotRead()
	{
		// Only AND or THEN may follow a predicate, so OR is refused.
		assertEquals("Expected AND|THEN", error("lives < 3 OR level = 2 THEN"));
		assertEquals("Expected [predicate]", error(""));
		assertEquals("Unknown symbol score", error("score > 3 THEN"));
		assertEquals("Unknown operator =>", error("lives => 3 THEN"));
	}
	
	@Test
	public void classifiesPatterns()
	{
		PatternClassifier classifier = new PatternClassifier();
		assertEquals("1,0,0,0,0,0,2,", classifier.classifySequence(new int[] { 3, 3, 5 }));
		assertEquals("0,0,1,1,1,1,0,", classifier.classifySequence(new int[0]));
	}
}
