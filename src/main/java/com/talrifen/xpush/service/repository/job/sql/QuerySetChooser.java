/*
 * Picks the SQL query set that matches the repository table version and the database product. The
 * version read from the connection through TableSchemeChecker selects the 2.5.11 family for 2511
 * and the 2.5.1 family for anything else. Within a family, an Oracle or Tibero product name
 * combined with triggers disabled in the policy selects the trigger-free Oracle set. Every other
 * case selects the reliable set.
 */
package com.talrifen.xpush.service.repository.job.sql;

import com.talrifen.xpush.service.repository.RepositoryPolicy;
import com.talrifen.xpush.service.repository.job.TableSchemeChecker;
import com.talrifen.xpush.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;

public class QuerySetChooser {

    public QuerySet chooseQuerySet(Connection connection, String currentDbmsName, RepositoryPolicy repositoryPolicy, Logger logger) throws SQLException {
        QuerySet queryset = null;

        TableSchemeChecker checker = new TableSchemeChecker();
        // Only 2501 and 2511 have their own cases; any other value falls through to the default,
        // which builds the same sets as 2501.
        int version = checker.versionOf(connection);

        logger.debug("currentDbmsName:" + currentDbmsName);
        switch (version) {
        case 2501:
            // The product-name match is a case-insensitive substring test, so "ORACLE" with
            // triggers off yields OracleSqlDontUseTrigger, while the same name with triggers on
            // falls through to reliableSql.
            if (StringUtils.containsIgnoreCase(currentDbmsName, "Oracle") && !repositoryPolicy.isUseOfTrigger()) {
                queryset = new OracleSqlDontUseTrigger();
            } else if (StringUtils.containsIgnoreCase(currentDbmsName, "Tibero") && !repositoryPolicy.isUseOfTrigger()) {
                queryset = new OracleSqlDontUseTrigger();
            } else {
                queryset = new reliableSql(); // 그외 PostgreSQL, MSSQL, Oracle(트리거 사용시)
            }

            logger.info("Query set version: 2.5.1.");
            break;

        case 2511:
            if (StringUtils.containsIgnoreCase(currentDbmsName, "Oracle") && !repositoryPolicy.isUseOfTrigger()) {
                queryset = new OracleSql2511DontUseTrigger();
            } else if (StringUtils.containsIgnoreCase(currentDbmsName, "Tibero") && !repositoryPolicy.isUseOfTrigger()) {
                queryset = new OracleSql2511DontUseTrigger();
            } else {
                queryset = new reliableSql2511(); // 그외 PostgreSQL, MSSQL, Oracle(트리거 사용시)
            }

            logger.info("Query set version: 2.5.11.");
            break;

        default:
            if (StringUtils.containsIgnoreCase(currentDbmsName, "Oracle") && !repositoryPolicy.isUseOfTrigger()) {
                queryset = new OracleSqlDontUseTrigger();
            } else if (StringUtils.containsIgnoreCase(currentDbmsName, "Tibero") && !repositoryPolicy.isUseOfTrigger()) {
                queryset = new OracleSqlDontUseTrigger();
            } else {
                queryset = new reliableSql(); // 그외 PostgreSQL, MSSQL, Oracle(트리거 사용시)
            }

            // Unknown versions are logged as 2.5.1 because they receive the 2.5.1 query sets.
            logger.info("Query set version: 2.5.1.");
            break;
        }

        return queryset;
    }

}
