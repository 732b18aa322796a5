/*
 * Evaluates a text search query against one item's metadata map and reports whether the item
 * matches. Each public entry point lexes and parses the query with the search lexer and parser,
 * then walks the resulting tree recursively. AND and OR nodes combine the results of their two
 * children. A comparison node holds a key child and a literal child, and the literal's token type
 * chooses a numeric or a string comparison. matchObjects expects typed Long, Double and String
 * values, while matchStrings holds every value as a string and parses it when it compares. Any
 * lexing, parsing or evaluation failure is logged and reported as no match, and the engine keeps
 * no state between calls.
 */
package fi.sylevik.netlab.dtn.scampi.core.search;

import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.Tree;

public class QueryEngine {

	public static final int SEARCH_BLOCK_TYPE = 20;
	
	// Token types of the search grammar.
	private static final int AND = 4;
	private static final int CONTAINS = 5;
	private static final int EQUALS = 6;
	private static final int DOUBLE = 9;
	private static final int GT = 10;
	private static final int GTEQ = 11;
	private static final int LONG = 13;
	private static final int LT = 14;
	private static final int LTEQ = 15;
	private static final int NOTCONTAINS = 16;
	private static final int NOTEQUALS = 17;
	private static final int OR = 19;
	private static final int STRING = 20;
	
	/**
	 * Returns true only when the whole query tree evaluates true against typed metadata. A query
	 * that fails to lex, parse or evaluate is logged at verbose level and yields false instead of
	 * throwing.
	 */
	public boolean matchObjects(String query, Map<String, Object> metadata) {
		boolean root =  false;
		
		Reader stream = new StringReader(query);
		SCAMPISearchLexer lexer;
		try {
		// An IOException can only come from reading the query through the StringReader into the
		// ANTLR stream, and the method then reports no match.
		lexer = new SCAMPISearchLexer(new ANTLRReaderStream(stream));
		} catch (IOException e) {
			Util.log_verbose("Failed. " + e.getMessage(), this);
			return root;
		}
        SCAMPISearchParser parser = new SCAMPISearchParser(new CommonTokenStream(lexer));
		
        try {
        	// The tree returned by the expression rule has the outermost AND, OR or comparison
        	// node at its root. The catch below takes any Exception, whether a parse error or a
        	// runtime failure during evaluation, so root stays false in those cases.
        	Tree tree = (Tree) parser.expression().getTree();
			root = evaluateObjects(tree, metadata);
        } catch (Exception e) {
            Util.log_verbose(e.toString(), this);
        }
		
		return root;
	}
	
	/**
	 * Follows the same lex, parse and evaluate path as matchObjects but uses evaluateStrings. A
	 * NumberFormatException thrown there by an unparsable value is caught below, so the whole
	 * query then yields false.
	 */
	public boolean matchStrings(String query, Map<String, String> metadata) {
		boolean root =  false;
		
		Reader stream = new StringReader(query);
		SCAMPISearchLexer lexer;
		try {
		lexer = new SCAMPISearchLexer(new ANTLRReaderStream(stream));
		} catch (IOException e) {
			Util.log_verbose("Failed. " + e.getMessage(), this);
			return root;
		}
        SCAMPISearchParser parser = new SCAMPISearchParser(new CommonTokenStream(lexer));
		
        try {
        	Tree tree = (Tree) parser.expression().getTree();
			root = evaluateStrings(tree, metadata);
        } catch (Exception e) {
            Util.log_verbose(e.toString(), this);
        }
		
		return root;
	}
	
	/**
	 * Dispatches on the node's token type. AND and OR always evaluate both children before
	 * combining them, so neither short-circuits and problems on either side are logged. Any node
	 * type outside the listed cases logs an error and yields false.
	 */
	private boolean evaluateObjects(Tree tree, Map<String, Object> state) {
		
		boolean root = false;
		switch (tree.getType()) {
		case AND:
			
			boolean andLeft = evaluateObjects(tree.getChild(0), state);
			boolean andRight = evaluateObjects(tree.getChild(1), state);
			if (andLeft && andRight) {
				root = true;
			}
			
			break;
		case OR:
			
			boolean orLeft = evaluateObjects(tree.getChild(0), state);
			boolean orRight = evaluateObjects(tree.getChild(1), state);
			if (orLeft || orRight) {
				root = true;
			}
			break;
		case EQUALS:
			root = evalEQUALS(tree, state);
			break;
		case NOTEQUALS:
			root = evalNOTEQUALS(tree, state);
			break;
		case LT:
			root = evalLT(tree, state);
			
			break;
		case LTEQ:
			root = evalLTEQ(tree, state);
			break;
		case GT:
			root = evalGT(tree, state);
			
			break;
		case GTEQ:
			root = evalGTEQ(tree, state);
			
			break;
		case CONTAINS:
			root = evalCONTAINS(tree, state);
			
			break;
			
		case NOTCONTAINS:
			root = evalNOTCONTAINS(tree, state);
			
			break;
		default:
			Util.log_error("Bad type '" + tree.getType() + "'.", this);
			break;
		}
		
		return root;
	}
	
	/**
	 * Child 0 is the key and child 1 the literal. The comparison is type-strict: a LONG literal
	 * matches only a Long value and a DOUBLE literal only a Double. For example, with state
	 * {"size": 5L} the literal 5 matches, but an Integer 5 or the literal 5.0 does not. A missing
	 * key, an unparsable literal or a type mismatch yields false.
	 */
	private boolean evalEQUALS(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		// Every double quote is removed from the key text, not only the outer ones, so the quoted
		// key "size" looks up size.
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == LONG) {
			long queryValue;
			try {
				queryValue = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Long) {
				long stateValue = (Long)stateObject;
				
				if (stateValue == queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == DOUBLE) {
			double queryValue;
			try {
				queryValue = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Double) {
				double stateValue = (Double)stateObject;
				
				if (stateValue == queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == STRING) {
			if (stateObject instanceof String) {
				// A compareTo result of 0 means the two strings are equal character for character,
				// case included. The literal's quotes are stripped first, so "abc" in the query
				// compares against abc.
				if ((((String)stateObject).compareTo(val.getText().replaceAll("\"", ""))) == 0) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * A missing key counts as not equal and yields true. An unparsable literal or a value of
	 * another type yields false, though, so this is not the plain negation of evalEQUALS. For
	 * example, with an Integer 5 stored and the literal 6, both evalEQUALS and evalNOTEQUALS yield
	 * false.
	 */
	private boolean evalNOTEQUALS(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return true;	//If the value does not exist at all, it cannot equal.
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == LONG) {
			long queryValue;
			try {
				queryValue = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Long) {
				long stateValue = (Long)stateObject;
				
				if (stateValue != queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == DOUBLE) {
			double queryValue;
			try {
				queryValue = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Double) {
				double stateValue = (Double)stateObject;
				
				if (stateValue != queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == STRING) {
			if (stateObject instanceof String) {
				if ((((String)stateObject).compareTo(val.getText().replaceAll("\"", ""))) != 0) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * Tests for a substring, and only on String values. A non-STRING literal logs an error and
	 * yields false. An empty literal matches every String value, because indexOf of the empty
	 * string is 0.
	 */
	private boolean evalCONTAINS(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == STRING) {
			if (stateObject instanceof String) {
				if (((String)stateObject).indexOf(val.getText().replaceAll("\"", "")) >= 0) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * Starts from true, so a missing key matches. A non-String value or a non-STRING literal turns
	 * the result false. A String value matches only when the literal does not occur anywhere in
	 * it.
	 */
	private boolean evalNOTCONTAINS(Tree tree, Map<String, Object> state) {
		boolean root = true;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == STRING) {
			if (stateObject instanceof String) {
				if (((String)stateObject).indexOf(val.getText().replaceAll("\"", "")) != -1) {
					root = false;
				}
			} else {
				root = false;
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
			root = false;
		}
		
		return root;
	}

	/**
	 * Ordered comparisons accept only LONG and DOUBLE literals, and a STRING literal is logged and
	 * yields false. As in evalEQUALS, the value must have the literal's boxed type. So a stored
	 * Double 7.5 is not greater than the literal 5, which is a LONG, and the result is false.
	 */
	private boolean evalGT(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == LONG) {
			long queryValue;
			try {
				queryValue = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Long) {
				long stateValue = (Long)stateObject;
				
				if (stateValue > queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == DOUBLE) {
			double queryValue;
			try {
				queryValue = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Double) {
				double stateValue = (Double)stateObject;
				
				if (stateValue > queryValue) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * Follows the same rules as evalGT with a strict less-than. For Double values, any comparison
	 * that involves NaN is false.
	 */
	private boolean evalLT(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == LONG) {
			long queryValue;
			try {
				queryValue = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Long) {
				long stateValue = (Long)stateObject;
				
				if (stateValue < queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == DOUBLE) {
			double queryValue;
			try {
				queryValue = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Double) {
				double stateValue = (Double)stateObject;
				
				if (stateValue < queryValue) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * Uses the same rules as evalLT with an inclusive bound, so a stored 10L against the literal
	 * 10 yields true here and false in evalLT.
	 */
	private boolean evalLTEQ(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == LONG) {
			long queryValue;
			try {
				queryValue = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Long) {
				long stateValue = (Long)stateObject;
				
				if (stateValue <= queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == DOUBLE) {
			double queryValue;
			try {
				queryValue = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Double) {
				double stateValue = (Double)stateObject;
				
				if (stateValue <= queryValue) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * Mirrors evalLTEQ with the bound reversed. A missing key, an unparsable literal or a type
	 * mismatch yields false.
	 */
	private boolean evalGTEQ(Tree tree, Map<String, Object> state) {
		boolean root = false;
		
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		if (stateObject == null) {
			return root;
		}
		
		Tree val = tree.getChild(1);
		
		if (val.getType() == LONG) {
			long queryValue;
			try {
				queryValue = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Long) {
				long stateValue = (Long)stateObject;
				
				if (stateValue >= queryValue) {
					root = true;
				}
			}
		} else if (val.getType() == DOUBLE) {
			double queryValue;
			try {
				queryValue = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return root;
			}
			
			if (stateObject instanceof Double) {
				double stateValue = (Double)stateObject;
				
				if (stateValue >= queryValue) {
					root = true;
				}
			}
		} else {
			Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		}
		
		return root;
	}

	/**
	 * Walks the tree the same way as evaluateObjects, but every value is a String. A missing key
	 * is logged and yields false for every operator, NOTEQUALS and NOTCONTAINS included, unlike
	 * the typed variant. The number parsing here is not guarded. A value such as "abc" under a
	 * LONG literal therefore throws out to matchStrings, which makes the whole query false rather
	 * than just this comparison.
	 */
	private boolean evaluateStrings(Tree tree, Map<String, String> state) {
		
		boolean root = false;
		switch (tree.getType()) {
		case AND:
			
			boolean andLeft = evaluateStrings(tree.getChild(0), state);
			boolean andRight = evaluateStrings(tree.getChild(1), state);
			if (andLeft && andRight) {
				root = true;
			}
			
			break;
		case OR:
			
			boolean orLeft = evaluateStrings(tree.getChild(0), state);
			boolean orRight = evaluateStrings(tree.getChild(1), state);
			if (orLeft || orRight) {
				root = true;
			}
			break;
		case EQUALS:
			
			String key = tree.getChild(0).getText().replaceAll("\"", "");
			String stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			Tree val = tree.getChild(1);
			
			if (val.getType() == LONG) {
				// Both the literal and the state value are read as longs, as matchObjects reads
				// them, so a value such as 3000000000 compares.
				long queryValue = Long.parseLong(val.getText());
				long stateValue = Long.parseLong(stateStr);
				
				if (stateValue == queryValue) {
					root = true;
				}
			} else if (val.getType() == DOUBLE) {
				// DOUBLE literals and values are parsed as float, so both sides are rounded to
				// float precision before comparing. For example, "0.1000000001" and "0.1" become
				// the same float and compare equal.
				float queryValue = Float.parseFloat(val.getText());
				float stateValue = Float.parseFloat(stateStr);
				
				if (stateValue == queryValue) {
					root = true;
				}
				
			} else if (val.getType() == STRING) {
				// The comparison is exact and case-sensitive, after the literal's double quotes
				// are stripped.
				if (stateStr.compareTo(val.getText().replaceAll("\"", "")) == 0) {
					root = true;
				}
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		case NOTEQUALS:
			// The key, stateStr and val variables declared in the EQUALS case are reused here,
			// because switch cases share one scope.
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == LONG) {
				long queryValue = Long.parseLong(val.getText());
				long stateValue = Long.parseLong(stateStr);
				
				if (stateValue != queryValue) {
					root = true;
				}
			} else if (val.getType() == DOUBLE) {
				float queryValue = Float.parseFloat(val.getText());
				float stateValue = Float.parseFloat(stateStr);
				
				if (stateValue != queryValue) {
					root = true;
				}
				
			} else if (val.getType() == STRING) {
				if (stateStr.compareTo(val.getText().replaceAll("\"", "")) != 0) {
					root = true;
				}
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		case LT:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == LONG) {
				long queryValue = Long.parseLong(val.getText());
				long stateValue = Long.parseLong(stateStr);
				
				if (stateValue < queryValue) {
					root = true;
				}
			} else if (val.getType() == DOUBLE) {
				float queryValue = Float.parseFloat(val.getText());
				float stateValue = Float.parseFloat(stateStr);
				
				if (stateValue < queryValue) {
					root = true;
				}
				
			} else {
				// Ordered operators have no STRING branch, so a string literal under <, <=, > or
				// >= ends up here, is logged and yields false.
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		case LTEQ:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == LONG) {
				long queryValue = Long.parseLong(val.getText());
				long stateValue = Long.parseLong(stateStr);
				
				if (stateValue <= queryValue) {
					root = true;
				}
			} else if (val.getType() == DOUBLE) {
				float queryValue = Float.parseFloat(val.getText());
				float stateValue = Float.parseFloat(stateStr);
				
				if (stateValue <= queryValue) {
					root = true;
				}
				
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		case GT:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == LONG) {
				long queryValue = Long.parseLong(val.getText());
				long stateValue = Long.parseLong(stateStr);
				
				if (stateValue > queryValue) {
					root = true;
				}
			} else if (val.getType() == DOUBLE) {
				float queryValue = Float.parseFloat(val.getText());
				float stateValue = Float.parseFloat(stateStr);
				
				if (stateValue > queryValue) {
					root = true;
				}
				
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		case GTEQ:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == LONG) {
				long queryValue = Long.parseLong(val.getText());
				long stateValue = Long.parseLong(stateStr);
				
				if (stateValue >= queryValue) {
					root = true;
				}
			} else if (val.getType() == DOUBLE) {
				float queryValue = Float.parseFloat(val.getText());
				float stateValue = Float.parseFloat(stateStr);
				
				if (stateValue >= queryValue) {
					root = true;
				}
				
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		case CONTAINS:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == STRING) {
				// indexOf returns -1 only when the literal is absent, so any occurrence, even at
				// position 0, counts as a match.
				if (stateStr.indexOf(val.getText().replaceAll("\"", "")) >= 0) {
					root = true;
				}
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
			
		case NOTCONTAINS:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			if (stateStr == null) {
				Util.log_verbose("Evaluation failure: State does not include key '" + key + "'", this);
				break;
			}
			
			val = tree.getChild(1);
			
			if (val.getType() == STRING) {
				// Yields true only when the key is present and the literal does not occur in its
				// value.
				if (stateStr.indexOf(val.getText().replaceAll("\"", "")) == -1) {
					root = true;
				}
			} else {
				Util.log_verbose("Evaluation failure: Language definition is bugged.", this);
			}
			
			break;
		// Token types not handled above leave root false, so such a node never matches.
		default:
			Util.log_verbose("Bad type '" + tree.getType() + "'", this);
			Util.log_verbose("I should not be here.", this);
			break;
		}
		
		return root;
	}
}
