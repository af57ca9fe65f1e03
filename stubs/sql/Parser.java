// Stands in for the subject parser sql.Parser: one SQL statement, parsed by JSqlParser.
package sql;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

public class Parser {
    public static Statement parse(String sql) throws Exception {
        return CCJSqlParserUtil.parse(sql);
    }
}
