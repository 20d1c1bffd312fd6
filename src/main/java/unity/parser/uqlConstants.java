package unity.parser;

/**
 * Token kinds and literal token images of the query parser.
 */
interface uqlConstants
{
   /**
    * Token kinds index tokenImage, so each constant must equal the position of its image, e.g.
    * SELECT is 8 and tokenImage[8] is "select". Adding or moving a kind means shifting every later
    * constant and image together.
    */
   int EOF = 0;
   /**
    * Kinds 1 to 7 have no constants: 1 to 4 are whitespace and 5 to 7 have no names.
    */
   int SELECT = 8;
   int INSERT = 9;
   int INTO = 10;
   int UPDATE = 11;
   int UPSERT = 12;
   int VALUES = 13;
   int SET = 14;
   int DELETE = 15;
   int FROM = 16;
   int WHERE = 17;
   /**
    * The images for ORDERBY and GROUPBY are token names in angle brackets rather than literal
    * text.
    */
   int ORDERBY = 18;
   int GROUPBY = 19;
   int IN = 20;
   int ALL = 21;
   int ANY = 22;
   int SOME = 23;
   int EXISTS = 24;
   int DISTINCT = 25;
   int UNION = 26;
   int EXCEPT = 27;
   int MINUS = 28;
   int INTERSECT = 29;
   int AND = 30;
   int OR = 31;
   int NOT = 32;
   int XOR = 33;
   int AS = 34;
   /**
    * Unlike the other keywords, the images for ASC and DSC are uppercase, and DSC's image is
    * "DESC".
    */
   int ASC = 35;
   int DSC = 36;
   int HAVING = 37;
   int ON = 38;
   int LIKE = 39;
   int OPENPAREN = 40;
   int CLOSEPAREN = 41;
   int IS = 42;
   int NULL = 43;
   /**
    * ASTBoolean.getValue relies on "true" being the only one of these two images that starts with
    * t.
    */
   int TRUE = 44;
   int FALSE = 45;
   int DFLT = 46;
   int NP = 47;
   int INNER = 48;
   int OUTER = 49;
   int NATURAL = 50;
   int JOIN = 51;
   int CASE = 52;
   int LEFT = 53;
   int RIGHT = 54;
   int FULL = 55;
   int LIMIT = 56;
   int OFFSET = 57;
   int WHEN = 58;
   int THEN = 59;
   int ELSE = 60;
   int END = 61;
   int BETWEEN = 62;
   int INTERVAL = 63;
   int IF = 64;
   int CREATE = 65;
   int DROP = 66;
   int VIEW = 67;
   int TABLE = 68;
   int INDEX = 69;
   int EXPLAIN = 70;
   int PLAN = 71;
   int FOR = 72;
   int TRANSLATE = 73;
   int USING = 74;
   int UNIQUE = 75;
   int OVER = 76;
   int PARTITIONBY = 77;
   /**
    * Angle-bracket images mark tokens defined by a pattern; quoted images are literal text.
    */
   int INTEGER_LITERAL = 78;
   int FLOATING_POINT_LITERAL = 79;
   int EXPONENT = 80;
   int STRING_LITERAL = 81;
   int IDENTIFIER = 82;
   int BASEID = 83;
   int DQSTRING = 84;
   int LETTER = 85;
   int DIGIT = 86;
   /**
    * Kinds 88 to 107 have images but no constants, from "TO" at 88 to "?" at 107. DEFAULT below is
    * a lexical state, not a token kind, so sharing the value 0 with EOF causes no clash.
    */
   int SEMICOLON = 87;

   /**
    * Lexical state.
    */
   int DEFAULT = 0;

   /**
    * Literal token values.
    */
   String[] tokenImage = { 
         "<EOF>",
         "\" \"", // WHITESPACE
         "\"\\t\"", // WHITESPACE
         "\"\\n\"", // WHITESPACE
         "\"\\r\"", // WHITESPACE
         "<token of kind 5>",
         "<token of kind 6>",
         "<token of kind 7>",
         "\"select\"", // SELECT
         "\"insert\"", // INSERT
         "\"into\"", // INTO
         "\"update\"", // UPDATE
         "\"upsert\"", // UPSERT
         "\"values\"", // VALUES
         "\"set\"", // SET
         "\"delete\"", // DELETE
         "\"from\"", // FROM
         "\"where\"", // WHERE
         "<ORDERBY>", // ORDERBY
         "<GROUPBY>", // GROUPBY
         "\"in\"", // IN
         "\"all\"", // ALL (quantifier)
         "\"any\"", // ANY
         "\"some\"", // SOME (quantifier)
         "\"exists\"", // EXISTS
         "\"distinct\"", // DISTINCT
         "\"union\"", // UNION
         "\"except\"", // EXCEPT
         "\"minus\"", // MINUS
         "\"intersect\"", // INTERSECT
         "\"and\"", // AND
         "\"or\"", // OR
         "\"not\"", // NOT
         "\"xor\"", // XOR
         "\"as\"", // AS
         "\"ASC\"", // ASC
         "\"DESC\"", // DSC
         "\"having\"", // HAVING
         "\"on\"", // ON
         "\"like\"", // LIKE
         "\"(\"", // OPENPAREN
         "\")\"", // CLOSEPAREN
         "\"is\"", // IS
         "\"null\"", // NULL
         "\"true\"", // TRUE
         "\"false\"", // FALSE
         "\"default\"", // DFLT
         "\"#NP\"", // NP
         "\"inner\"", // INNER
         "\"outer\"", // OUTER
         "\"natural\"", // NATURAL
         "\"join\"", // JOIN
         "\"case\"", // CASE
         "\"left\"", // LEFT
         "\"right\"", // RIGHT
         "\"full\"", // FULL
         "\"limit\"", // LIMIT
         "\"offset\"", // OFFSET
         "\"when\"", // WHEN
         "\"then\"", // THEN
         "\"else\"", // ELSE
         "\"end\"", // END
         "\"between\"", // BETWEEN
         "\"interval\"", // INTERVAL
         "\"if\"", // IF
         "\"create\"", // CREATE
         "\"drop\"", // DROP
         "\"view\"", // VIEW
         "\"table\"", // TABLE
         "\"index\"", // INDEX
         "\"explain\"", // EXPLAIN
         "\"plan\"", // PLAN
         "\"for\"", // FOR
         "\"translate\"", // TRANSLATE
         "\"using\"", // USING
         "\"unique\"", // UNIQUE
         "\"over\"", // OVER
         "\"partition by\"", // PARTITIONBY
         "<INTEGER_LITERAL>", "<FLOATING_POINT_LITERAL>", "<EXPONENT>", "<STRING_LITERAL>", "<IDENTIFIER>", "<BASEID>",
         "<DQSTRING>", "<LETTER>", "<DIGIT>", "\";\"", "\"TO\"", "\"to\"", "\",\"", "\"=\"", "\"*\"", "\"+\"", "\"-\"",
         "\"||\"", "\"^\"", "\"&\"", "\"|\"", "\"/\"", "\"%\"", "\">\"", "\">=\"", "\"<=\"", "\"<\"", "\"!=\"",
         "\"<>\"", "\"?\"" };

}
