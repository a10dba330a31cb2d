// Written beside each generated report: how ProjectConsole regenerates the report, and its report server.
var generatePageAction = "<!--$$-generate_page_action-$$-->";
var generatePageReportServer = "<!--$$-generate_page_report_server-$$-->";
