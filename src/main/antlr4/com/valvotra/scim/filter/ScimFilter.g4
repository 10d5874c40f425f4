grammar ScimFilter;

// keywords, operators and names match in any letter case
options { caseInsensitive = true; }

// SCIM filters (RFC 7644 section 3.4.2.2) and PATCH paths (section 3.5.2)

filter : expr EOF ;

patchPath
    : attrPath EOF                          # patchAttribute
    | attrFilter ('.' ATTRNAME)* EOF        # patchAttributeFiltered
    ;

// earlier alternatives bind tighter: 'and' before 'or'
expr
    : attrPath OPERATOR CRITERIA            # operatorExpr
    | expr AND expr                         # andExpr
    | attrPath PR                           # presentExpr
    | attrFilter                            # attrFilterExpr
    | '(' expr ')'                          # groupExpr
    | NOT '(' expr ')'                      # notExpr
    | expr OR expr                          # orExpr
    ;

attrFilter : attrPath '[' expr ']' ;

attrPath : SCHEMA? ATTRNAME ('.' ATTRNAME)* ;

OPERATOR : 'eq' | 'ne' | 'co' | 'sw' | 'ew' | 'gt' | 'lt' | 'ge' | 'le' ;
PR : 'pr' ;
AND : 'and' ;
OR : 'or' ;
NOT : 'not' ;

CRITERIA
    : '"' ( '\\' . | ~["\\] )* '"'
    | 'true' | 'false' | 'null'
    | '-'? [0-9]+ ( '.' [0-9]+ )? ( 'e' [+-]? [0-9]+ )?
    ;

SCHEMA : 'urn:' ( [a-z0-9._-]+ ':' )+ ;

ATTRNAME : '$' | '$'? [a-z_] [a-z0-9_-]* ;

WS : [ \t\r\n]+ -> skip ;
