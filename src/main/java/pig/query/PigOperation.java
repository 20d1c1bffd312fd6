package pig.query;

import unity.engine.Relation;

/**
 * One Pig Latin statement of a {@link PigQuery}: the statement text, the alias it assigns and the
 * relation (the columns) of that alias. Later statements refer to the result by the alias.
 */
public class PigOperation {

	private String stmt;
	private String alias;
	private Relation relation;

	/**
	 * @param stmt The Pig Latin statement, e.g. "S1 = FILTER t BY (price > 2);"
	 * @param alias The alias the statement assigns
	 * @param relation The columns of the alias
	 */
	public PigOperation(String stmt, String alias, Relation relation) {
		this.stmt = stmt;
		this.alias = alias;
		this.relation = relation;
	}

	/**
	 * Later statements of the query name this alias to use the result of this one.
	 */
	public String getAlias() {
		return alias;
	}

	public Relation getRelation() {
		return relation;
	}

	/**
	 * @return The Pig Latin statement
	 */
	@Override
	public String toString() {
		// Returns the bare statement text rather than the alias, so printing an operation gives
		// the Pig Latin line itself.
		return stmt;
	}
}
