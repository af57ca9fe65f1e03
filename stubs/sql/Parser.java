// Stands in for the subject parser sql.Parser: one SQL statement, parsed by JSqlParser.
package sql;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;

public class Parser {
    public static Statement parse(String sql) throws Exception {
        Statements statements = CCJSqlParserUtil.parseStatements(sql);
        if (statements.size() != 1) {
            throw new Exception("expected one statement, found " + statements.size());
        }
        return statements.get(0);
    }
}
