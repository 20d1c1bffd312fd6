/*
 * Defines shared int codes for logical query node types, expression leaf types, join node kinds,
 * join algorithms and interval units, plus cost-model weights and default row estimates. Node
 * classes store one of these codes in their type field, as the subquery node constructor sets
 * SUBQUERY and the upsert node constructor sets UPSERT, and cost methods multiply row counts by
 * the weights defined here. The type groups sit in separate numeric ranges (1 to 61, 100 to 151,
 * 200 to 207, 300 to 306, 401, 10000 to 10019), so one int field can hold a code from any group
 * without two groups sharing a value.
 */
package unity.query;

/**
 * This interface contains constants for the unity query, operator trees, the join
 * algorithms, internal functions and utility methods.
 *
 */
public interface LQTreeConstants
{
	// Logical Query node types
	public static final int PROJECTION              = 1;
	public static final int SELECTION               = 2;
	public static final int PRODUCT                 = 3;
	public static final int ORDERBY                 = 4;
	public static final int GROUPBY                 = 5;
	public static final int TABLE                   = 6;
	public static final int AS_TABLE                = 7;
	public static final int CONDITION               = 8;
	public static final int HAVING                  = 9;
	public static final int UNION                   = 10;
	public static final int INTERSECTION            = 11;
	public static final int DIFFERENCE              = 12;
	public static final int BAG_UNION               = 13;
	public static final int BAG_INTERSECTION        = 14;
	public static final int BAG_DIFFERENCE          = 15;
	public static final int DUPLICATE_ELIMINATION   = 16;
	/**
	 * LQSubQueryNode's constructor assigns this code, and that node passes its child's row count
	 * and tuple size through unchanged, returning 0 for both when it has no child.
	 */
	public static final int SUBQUERY                = 17;
	public static final int LIMIT                   = 18;
	/**
	 * Statement codes from DELETE to MULTI_INSERT continue the query node range, while view and
	 * index creation use the 50s and drop statements the 60s, keeping DDL apart from queries and
	 * data changes.
	 */
	public static final int DELETE  		= 20;
	public static final int UPDATE  		= 21;
	public static final int INSERT  		= 22;
	public static final int INSERT_INTO             = 23;
	public static final int NONPARSE                = 24;
	/**
	 * Assigned by LQUpsertNode's constructor after its superclass constructor has run, so this is
	 * the type an upsert node ends up with.
	 */
	public static final int UPSERT  		= 25;
	public static final int MULTI_INSERT    = 26;

	public static final int CREATE_VIEW             = 50;
	public static final int CREATE_INDEX            = 51;

	public static final int DROP_TABLE              = 60;
	public static final int DROP_INDEX              = 61;

	//Leaf node types
	public static final int IDENTIFIER           = 100;
	public static final int STRING               = 101;
	public static final int FUNCTION             = 102;
	public static final int AS_IDENTIFIER        = 103;
	public static final int INTEGER              = 104;
	public static final int REAL                 = 105;
	public static final int ADD                  = 106;
	public static final int MULT                 = 107;
	public static final int ARITH_OP             = 108;
	public static final int MULT_OP              = 109;
	public static final int OR                   = 110;
	public static final int AND                  = 111;
	public static final int NOT                  = 112;
	public static final int IN                   = 113;
	public static final int COMPARISON_OP        = 114;
	public static final int TABLE_IDENTIFIER     = 115;
	public static final int UNKNOWN              = 116;
	public static final int SQLPATTERN           = 117;
	public static final int XOR                  = 118;
	public static final int BETWEEN              = 119;
	public static final int EXPRESSION           = 120;
	public static final int XNOR                 = 121;
	public static final int TABLEFUNCTION        = 122;

        public static final int DISTINCTAGGREGATEFUNCTION = 124;
        public static final int AGGREGATEFUNCTION = 125;
        public static final int ARITHMETICFUNCTION = 126;
        public static final int CONSTANTEXPRESSION = 127;
        public static final int MATCHFUNCTION = 128;
        public static final int NPFUNCTION = 129;

	public static final int ISCOMPARE            = 130; // IS NULL
	public static final int NULL				 = 131;
	public static final int DEFAULT		 		 = 132;
	public static final int CASE                 = 133;
	public static final int EXPRLIST             = 134;
	public static final int EXISTS               = 135;

	/**
	 * Date and time literal codes, kept separate from the INTERVAL_* unit codes that begin at
	 * 10000.
	 */
	public static final int DATE = 140;
	public static final int TIME = 141;
	public static final int TIMESTAMP = 142;
	public static final int INTERVAL = 143;

	public static final int PARAMETER = 145;

	public static final int LONG = 150;
	public static final int BOOLEAN = 151;

        // Join node types
        public static final int MERGE                = 200;
        /**
         * Join node codes classify a join by its meaning (cross product, inner, outer or append),
         * while the 300 range below names the algorithm used to run a join.
         */
        public static final int CROSSPRODUCT         = 201;
        public static final int RIGHTOUTERJOIN       = 202;
        public static final int LEFTOUTERJOIN        = 203;
        public static final int FULLOUTERJOIN        = 204;
        public static final int INNERJOIN		 	 = 205;
        public static final int APPEND				 = 206;
        public static final int JOIN                 = 207;

        // Join operation node types
        public static final int MERGEJOIN                = 300;
        public static final int DYNAMICHASHJOIN          = 301;
        public static final int DISTRIBUTEDJOIN          = 302;
        public static final int EARLYHASHJOIN            = 303;
        public static final int EARLYHASHJOIN_NOBUFFER   = 304;
        public static final int NESTEDLOOPJOIN = 305;

        public static final int DISTRIBUTEDJOIN_PUSHDOWNDATA = 306;

	// BigDecimal Support

	public static final int BigDecimal = 401;

	/**
	 * A size limit rather than a type code; its value of 1000 lies outside every type range in
	 * this interface.
	 */
	public static final int MINIMUM_JOIN_BUFFER_SIZE            = 1000;

	/**
	 * Interval unit codes: single units run from 10000 to 10008, and compound units such as
	 * YEAR_MONTH, each naming a start and an end field, run from 10009 to 10019.
	 */
	public static final int INTERVAL_YEAR = 10000;
	public static final int INTERVAL_QUARTER = 10001;
	public static final int INTERVAL_MONTH = 10002;
	public static final int INTERVAL_WEEK = 10003;
	public static final int INTERVAL_DAY = 10004;
	public static final int INTERVAL_HOUR = 10005;
	public static final int INTERVAL_MINUTE = 10006;
	public static final int INTERVAL_SECOND = 10007;
	public static final int INTERVAL_MICROSECOND = 10008;
	public static final int INTERVAL_YEAR_MONTH = 10009;
	public static final int INTERVAL_DAY_HOUR = 10010;
	public static final int INTERVAL_DAY_MINUTE = 10011;
	public static final int INTERVAL_DAY_SECOND = 10012;
	public static final int INTERVAL_DAY_MICROSECOND = 10013;
	public static final int INTERVAL_HOUR_MINUTE = 10014;
	public static final int INTERVAL_HOUR_SECOND = 10015;
	public static final int INTERVAL_HOUR_MICROSECOND = 10016;
	public static final int INTERVAL_MINUTE_SECOND = 10017;
	public static final int INTERVAL_MINUTE_MICROSECOND = 10018;
	public static final int INTERVAL_SECOND_MICROSECOND = 10019;

	/**
	 * The cost weights have no unit and only mean something relative to one another.
	 */
	public static final double HASH_JOIN_SETUP_COST = 200.0;
	/**
	 * LQSubQueryNode.computeCost charges this once per input row on top of its child's cost, so a
	 * child costing 500 with 1000 rows gives Math.round(500 + 1000 * 1.0) = 1500.
	 */
	public static final double PREDICATE_EVALUATE_COST = 1.0;
        public static final double ROW_PROJECTION_COST = 5;
	public static final double ROW_REMOTE_RETRIEVE_COST_PER_KB = 100; // should be >> projection cost
	/**
	 * At DEFAULT_ROW_SIZE of 1000 bytes this comes to 5 per row, the same as ROW_PROJECTION_COST.
	 */
	public static final double ROW_IO_COST_PER_BYTE = 0.005;

	/**
	 * 3000 equals the retrieve cost of 30 KB at ROW_REMOTE_RETRIEVE_COST_PER_KB.
	 */
	public static final double FIXED_REMOTE_COST = 3000.0;

	public static final int SERVER_EXECUTION_FACTOR = 10;

	// the estimate for the number of rows if there is no stats
	public static final int DEFAULT_ROW_COUNT = 1000;

	// the estimate for the row size
	public static final int DEFAULT_ROW_SIZE = 1000;

}//end interface LQTreeConstants
