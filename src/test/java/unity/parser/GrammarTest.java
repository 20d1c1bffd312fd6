/*
 * Runs SQL text through the generated uql parser and flattens the resulting node tree into a
 * bracketed string, which each test compares with the expected shape. The dump helper walks the
 * tree depth first and also checks that every child points back to its parent. The tests cover
 * queries, expressions, update and DDL statements, node naming, and the errors raised for bad
 * input, both directly and through GlobalParser.
 */
package unity.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import unity.annotation.GlobalSchema;

/**
 * Parses one statement of each form PTreeBuilderValidater handles and checks the tree shape.
 */
class GrammarTest
{
  /**
   * Renders a node as its text plus any flags, such as "Select *" when getAll is set or "Limit 1"
   * for the LIMIT form. A node with children a and b becomes "X[a, b]", and a leaf gets no
   * brackets.
   */
  static String dump(Node node)
  {
    SimpleNode n = (SimpleNode) node;
    String s = n.toString();
    if (n instanceof ASTSelect)
      s += (((ASTSelect) n).getAll() ? " *" : "") + (((ASTSelect) n).isDistinct() ? " DISTINCT" : "");
    else if (n instanceof ASTUnion)
      s += " " + ((ASTUnion) n).getType();
    else if (n instanceof ASTLimit)
      s += " " + ((ASTLimit) n).getType();
    else if (n instanceof ASTFunction && ((ASTFunction) n).isDistinct())
      s += " DISTINCT";
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
    {
      // Every child must link back to this node as its parent, so a stale parent link fails the
      // test here.
      assertEquals(n, n.jjtGetChild(i).jjtGetParent());
      // The bracket opens before the first child and closes after the last, so a single child c
      // gives "X[c]".
      s += (i == 0 ? "[" : ", ") + dump(n.jjtGetChild(i)) + (i == n.jjtGetNumChildren() - 1 ? "]" : "");
    }
    // The replace runs at every level, so "Identifier: emp" becomes "emp" and expected strings
    // name identifiers bare.
    return s.replace("Identifier: ", "");
  }

  static String parse(String sql) throws ParseException
  {
    uql p = new uql(new StringReader(sql));
    // gettree is called only after parseString, so the dump covers the tree just parsed.
    p.parseString();
    return dump(p.gettree());
  }

  static void check(String expected, String sql) throws ParseException
  {
    // The root is a Start node wrapping the statement, so expected strings leave it out.
    assertEquals("Start[" + expected + "]", parse(sql));
  }

  @Test
  void queries() throws ParseException
  {
    // LIMIT n OFFSET m gives Limit type 0 with count then offset, count(*) becomes a Function with
    // no children, and the trailing semicolon is accepted.
    check("Select[e.n, As[n], Mult_Op: *[s, Integer: 2]], From[emp, As[e]], Where[Comparison_Op: =[e.id, ?]], "
        + "GroupBy[e.n], Having[Comparison_Op: >[Function: count, Integer: 1]], Order[n, DscToken[DESC]], "
        + "Limit 0[Integer: 10, Integer: 5]",
        "select e.n as n, s*2 FROM emp e WHERE e.id = ? GROUP BY e.n HAVING count(*) > 1 ORDER BY n desc LIMIT 10 OFFSET 5;");
    // A bare * sets the Select flag instead of adding a child, and the "LIMIT ?, 3" comma form
    // gives type 1.
    check("Select *[t.*, db.t.*], Limit 1[?, Integer: 3]", "SELECT *, t.*, db.t.* LIMIT ?, 3");
    // Joins nest left to right, plain JOIN shows as INNER JOIN, and a function call can stand in
    // FROM with an alias.
    check("Select *, From[JoinExpr: INNER JOIN[JoinExpr: LEFT OUTER JOIN[a, b, As[x], On[Comparison_Op: =[a.i, x.i]]], "
        + "Subquery[Select[c]], On[Boolean: true]], Function: NP[String: 'db', String: 'q', String: 'c'], As[n]]",
        "SELECT * FROM a LEFT JOIN b x ON a.i = x.i JOIN (SELECT c) ON TRUE, NP('db', 'q', 'c') AS n");
    // A leading # makes the whole statement an NP call with no Select node.
    check("NP[String: 'db', String: 'select 1', Integer: 1]", "#NP('db', 'select 1', 1)");
    // Set operations follow the first Select as siblings, MINUS shows as Except, and the final
    // ORDER BY attaches at top level.
    check("Select[a], From[t], Union ALL[Select[a], From[u]], Intersect[Select[a]], Except[Select[a]], Order[Integer: 1]",
        "SELECT a FROM t UNION ALL SELECT a FROM u INTERSECT SELECT a MINUS SELECT a ORDER BY 1");
    // AND binds tighter than OR, SOME shows as ANY, and a NOT IN value list becomes Not[In[...,
    // Subquery[ExprList]]].
    check("Select DISTINCT[a], Where[Or[In[a, Subquery[Select[b], From[u], Where[Comparison_Op: =[u.b, t.b]]]], "
        + "And[And[Exists[Subquery[Select[Integer: 1]]], Comparison_Op: > ANY[c, Subquery[Select[c]]]], "
        + "Not[In[d, Subquery[ExprList[Integer: 1, ?]]]]]]]",
        "SELECT DISTINCT a WHERE a IN (SELECT b FROM u WHERE u.b = t.b) OR EXISTS (SELECT 1) AND c > SOME (SELECT c) "
        + "AND d NOT IN (1, ?)");
  }

  @Test
  void expressions() throws ParseException
  {
    check("Select[Case[When[Comparison_Op: >[a, Integer: 1], String: 'x'], Else[Null]], Case[a, When[Integer: 1, Float: -2.5]]]",
        "SELECT CASE WHEN a>1 THEN 'x' ELSE NULL END, CASE a WHEN 1 THEN -2.5 END");
    check("Select[Xor[Not[Between[a, Integer: 1, Integer: 5]], Or[Not[Like[n, String: 'a%']], Not[IsNull[x]]]]]",
        "SELECT a NOT BETWEEN 1 AND 5 XOR (n NOT LIKE 'a%' OR x IS NOT NULL)");
    // Here || and - group left to right at one level, and unary minus yields a one-child Arith_Op.
    check("Select[Arith_Op: -[Arith_Op: ||[a, b], Mult_Op: %[a, Integer: 2]], Arith_Op: -[Arith_Op: &[a, b]]]",
        "SELECT a || b - a % 2, -(a & b)");
    check("Select[Arith_Op: +[d, Interval: DAY[String: '3']], Function: CAST[x, String: VARCHAR(20)], "
        + "Function: COUNT DISTINCT[x]]", "SELECT d + INTERVAL '3' DAY, CAST(x AS VARCHAR(20)), COUNT(DISTINCT x)");
    check("Select[Function: RANK[Over[WindowFuncPartition[a], WindowFuncOrder[b, DscToken[DESC], c, AscToken[ASC]]]]]",
        "SELECT RANK() OVER (PARTITION BY a ORDER BY b DESC, c ASC)");
  }

  @Test
  void updates() throws ParseException
  {
    // The first row's values sit directly under Values, and each later row gets its own RowValues
    // node.
    check("Insert[Into[emp], InsertFields[id, n], Values[Integer: 1, String: 'a', RowValues[?, Default]]]",
        "INSERT INTO emp (id, n) VALUES (1, 'a'), (?, DEFAULT)");
    check("Insert[Into[e2], Subquery[Select *, From[emp]]]", "INSERT INTO e2 SELECT * FROM emp");
    check("Upsert[Into[emp], InsertFields[id], Values[Integer: 1]]", "UPSERT INTO emp (id) VALUES (1)");
    // The target table is the first From, SET assignments parse as = comparisons, and the FROM
    // clause is a second From.
    check("Update[From[emp, As[e]], Set[Comparison_Op: =[s, Mult_Op: *[s, Float: 1.1]], Comparison_Op: =[x, d.y]], "
        + "From[dept, As[d]], Where[Comparison_Op: =[e.n, d.n]]]",
        "UPDATE emp e SET s = s * 1.1, x = d.y FROM dept d WHERE e.n = d.n");
    check("Delete[From[emp], Where[Comparison_Op: =[id, Integer: 3]]]", "DELETE FROM emp WHERE id = 3");
    // A column with no direction gets no order token, and the USING method is the last child.
    check("Create[UNIQUE INDEX [idx, emp, IndexFields[n, AscToken[ASC], id, DscToken[DESC], c], btree]]",
        "CREATE UNIQUE INDEX idx ON emp (n asc, id DESC, c) USING btree");
    check("Create[View[v, InsertFields[c1], Subquery[Select[a], From[t]]]]", "CREATE VIEW v (c1) AS SELECT a FROM t");
    check("Drop[Table[emp]]", "DROP TABLE emp");
    check("Drop[ INDEX [idx, emp]]", "DROP INDEX idx ON emp");
  }

  @Test
  void nodeIdsAndErrors()
  {
    assertEquals("As", new ASTAs(uqlTreeConstants.JJTAS).toString());
    assertEquals("MyID", uqlTreeConstants.jjtNodeName[uqlTreeConstants.JJTMYID]);
    assertThrows(ParseException.class, () -> parse("SELECT a FROM"));
    // An unterminated string literal fails in the tokenizer, which throws TokenMgrError rather
    // than ParseException.
    assertThrows(TokenMgrError.class, () -> parse("SELECT a FROM t WHERE a = 'open"));
    for (String sql : new String[] { "SELECT a FROM", "SELECT a FROM t WHERE a = 'open" })
    {
      // GlobalParser turns both failures into SQLException, and the message must quote the
      // statement.
      SQLException e = assertThrows(SQLException.class, () -> new GlobalParser(false, true).parseCommand(sql, new GlobalSchema()));
      assertTrue(e.getMessage().contains(sql), e.getMessage());
    }
  }
}
