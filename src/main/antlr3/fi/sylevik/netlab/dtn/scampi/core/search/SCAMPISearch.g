/*
 * Search queries for QueryEngine, e.g. ("size" >= 4 OR type == "text") AND name notcontains "x".
 * A comparison is a key (a quoted string or a bare name), an operator and a literal: a quoted
 * string, an integer or a floating-point number. AND binds tighter than OR; both nest to the left,
 * so every AND and OR node has two children.
 *
 * QueryEngine reads the token types as numbers. ANTLR numbers the named tokens in alphabetical
 * order from 4, so the names below are chosen to land on those numbers: FLOAT is QueryEngine's
 * DOUBLE (9) and INT its LONG (13). Adding or renaming a token renumbers the ones after it.
 */
grammar SCAMPISearch;

options {
    output = AST;
}

@header {
package fi.sylevik.netlab.dtn.scampi.core.search;
}

@lexer::header {
package fi.sylevik.netlab.dtn.scampi.core.search;
}

// A malformed query fails as a whole instead of being repaired.
@members {
    @Override
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorMessage(e, getTokenNames()), e);
    }
}

@lexer::members {
    @Override
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorMessage(e, getTokenNames()), e);
    }
}

expression : or EOF! ;

or : and (OR^ and)* ;

and : term (AND^ term)* ;

term : '('! or ')'! | comparison ;

comparison : key (EQUALS^ | NOTEQUALS^ | LT^ | LTEQ^ | GT^ | GTEQ^ | CONTAINS^ | NOTCONTAINS^) literal ;

key : STRING | ID ;

literal : STRING | INT | FLOAT ;

AND : 'AND' | 'and' | '&&' ;
OR : 'OR' | 'or' | '||' ;
NOTCONTAINS : 'NOTCONTAINS' | 'notcontains' ;
CONTAINS : 'CONTAINS' | 'contains' ;
EQUALS : '==' | '=' ;
NOTEQUALS : '!=' ;
LTEQ : '<=' ;
LT : '<' ;
GTEQ : '>=' ;
GT : '>' ;

ID : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '.' | '-')* ;

FLOAT
    : '-'? ('0'..'9')+ '.' ('0'..'9')* EXPONENT?
    | '-'? '.' ('0'..'9')+ EXPONENT?
    | '-'? ('0'..'9')+ EXPONENT
    ;

INT : '-'? ('0'..'9')+ ;

STRING : '"' (ESC_SEQ | ~('\\' | '"'))* '"' ;

WS : (' ' | '\t' | '\r' | '\n') { $channel = HIDDEN; } ;

fragment EXPONENT : ('e' | 'E') ('+' | '-')? ('0'..'9')+ ;

fragment ESC_SEQ : '\\' ('b' | 't' | 'n' | 'f' | 'r' | '"' | '\'' | '\\') | UNICODE_ESC | OCTAL_ESC ;

fragment OCTAL_ESC : '\\' ('0'..'3') ('0'..'7') ('0'..'7') | '\\' ('0'..'7') ('0'..'7') | '\\' ('0'..'7') ;

fragment UNICODE_ESC
    : '\\' 'u' ('0'..'9' | 'a'..'f' | 'A'..'F') ('0'..'9' | 'a'..'f' | 'A'..'F')
      ('0'..'9' | 'a'..'f' | 'A'..'F') ('0'..'9' | 'a'..'f' | 'A'..'F')
    ;
