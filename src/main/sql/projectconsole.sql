-- ProjectConsole database: the schema and the seed rows. Run by Derby's ij as user dba (schema DBA).

-- Membership services (memsvc) tables
CREATE TABLE cata_sequences (seq_name VARCHAR(64) NOT NULL PRIMARY KEY, seq_value INTEGER NOT NULL);
CREATE TABLE cata_org (org_id DECIMAL(19) NOT NULL PRIMARY KEY, org_name VARCHAR(128) NOT NULL,
  current_number_of_users INTEGER DEFAULT 0 NOT NULL);
CREATE TABLE cata_person (person_id DECIMAL(19) NOT NULL PRIMARY KEY, first_name VARCHAR(128), last_name VARCHAR(128),
  email VARCHAR(255), phone VARCHAR(64), passwd VARCHAR(128));
CREATE TABLE cata_user (cata_user_id DECIMAL(19) NOT NULL PRIMARY KEY, login VARCHAR(128) NOT NULL UNIQUE,
  org_id DECIMAL(19) NOT NULL, status VARCHAR(16) NOT NULL, user_status INTEGER NOT NULL);
CREATE TABLE cata_group (group_id DECIMAL(19) NOT NULL PRIMARY KEY, org_id DECIMAL(19) NOT NULL,
  group_name VARCHAR(128) NOT NULL);
CREATE TABLE cata_user_group (cata_user_id DECIMAL(19) NOT NULL, group_id DECIMAL(19) NOT NULL,
  PRIMARY KEY (cata_user_id, group_id));
CREATE TABLE cata_service_user (cata_user_id DECIMAL(19) NOT NULL, service_name VARCHAR(64) NOT NULL);
CREATE TABLE cata_resource (resource_id DECIMAL(19) NOT NULL PRIMARY KEY, parent_id DECIMAL(19),
  resource_name VARCHAR(255) NOT NULL, description VARCHAR(4000), resource_type VARCHAR(64), enabled SMALLINT DEFAULT 1);
-- cata_privileges: one digit for each of c, r, u and d; cata_user_id is null for an entry of the group itself
CREATE TABLE cata_resource_acl (resource_id DECIMAL(19) NOT NULL, group_id DECIMAL(19) NOT NULL, cata_user_id DECIMAL(19),
  cata_privileges CHAR(4) NOT NULL, status VARCHAR(16), flag INTEGER DEFAULT 0);

-- ProjectConsole tables
CREATE TABLE PROJECT (PROJECTID DECIMAL(19) NOT NULL PRIMARY KEY, PROJECT_NAME VARCHAR(255), PROJECT_DESCRIPTION VARCHAR(1024),
  SYSTEM_RESOURCE_ID VARCHAR(255), PROJECT_STATUS VARCHAR(32) DEFAULT 'active');
CREATE TABLE PROJECT_PROPERTIES (PROJECTID DECIMAL(19) NOT NULL, PROPERTYID VARCHAR(255) NOT NULL, PROPERTYVALUE CLOB(16M),
  PRIMARY KEY (PROJECTID, PROPERTYID));
CREATE TABLE NODE_LOCK (NODE_ID VARCHAR(64) NOT NULL PRIMARY KEY, MODIFIED_DATE DATE, LOCK_VALUE VARCHAR(16));
CREATE TABLE descriptor (id INTEGER NOT NULL PRIMARY KEY, creation_date DATE, type VARCHAR(64));
CREATE TABLE descriptor_property (id INTEGER NOT NULL, name VARCHAR(255) NOT NULL, value VARCHAR(4000), PRIMARY KEY (id, name));
CREATE TABLE lookup (lookup_key VARCHAR(64) NOT NULL, element_key VARCHAR(1024) NOT NULL, value VARCHAR(255),
  PRIMARY KEY (lookup_key, element_key));

-- Seed: the PJC organization, its groups and users
INSERT INTO cata_sequences VALUES ('cata_node_id_seq', 1), ('cata_person_seq', 1000), ('cata_resource_seq', 1000);
INSERT INTO cata_org VALUES (2, 'PJC', 3);
INSERT INTO cata_group VALUES (5, 2, 'Administrator'), (6, 2, 'Everyone');
INSERT INTO cata_person VALUES (100, 'PJC', 'Administrator', 'admin@localhost', '', 'admin'),
  (101, 'Rational', 'Administrator', 'ratadmin@localhost', '', 'ratadmin'),
  (102, 'Automated', 'Generation', 'generator@localhost', '', 'ADMIN_PASSWORD_PLACEHOLDER');
INSERT INTO cata_user VALUES (100, 'admin', 2, 'ACTIVE', 100), (101, 'ratadmin', 2, 'ACTIVE', 100),
  (102, 'ADMIN_USER_PLACEHOLDER', 2, 'ACTIVE', 100);
INSERT INTO cata_user_group VALUES (100, 5), (100, 6), (101, 5), (101, 6), (102, 6);

-- Seed: the resource tree (1 root, 4 project root, 9 the default project) and its ACLs
INSERT INTO cata_resource VALUES (1, NULL, 'PJC', 'ProjectConsole', 'ROOT', 1),
  (4, 1, 'PROJECT_ROOT', 'Projects', 'PROJECT_ROOT', 1),
  (9, 4, 'ProjectConsole', 'The default project', 'project', 1),
  (10, 4, '10', '', NULL, 1), (11, 4, '11', '', NULL, 1);
INSERT INTO cata_resource_acl VALUES (1, 5, NULL, '1111', 'active', 0), (1, 6, NULL, '0100', 'active', 0),
  (4, 5, NULL, '1111', 'active', 0), (4, 6, NULL, '0100', 'active', 0),
  (9, 5, NULL, '1111', 'active', 0), (9, 6, 100, '1111', 'active', 0), (9, 6, 101, '1111', 'active', 0),
  (10, 6, NULL, '0100', 'active', 0), (10, 5, NULL, '1111', 'active', 0),
  (11, 6, NULL, '0100', 'active', 0), (11, 5, NULL, '1111', 'active', 0);

-- Seed: the default project and its settings
INSERT INTO PROJECT VALUES (9, 'ProjectConsole', 'The default project', '9', 'active');
-- the public tree: a node for each descriptor and resource (10, 11)
INSERT INTO descriptor VALUES (10, CURRENT DATE, 'soda'), (11, CURRENT DATE, 'soda');
INSERT INTO descriptor_property VALUES (10, 'elementtype', 'soda'), (10, 'nodeType', 'folder'),
  (11, 'elementtype', 'soda'), (11, 'nodeType', 'folder');
INSERT INTO PROJECT_PROPERTIES VALUES (9, 'initialprojecttree_rtml', '<node id="10" text="All Projects" icon="/projectconsole/pjc/Icons/Default.gif" openIcon="/projectconsole/pjc/Icons/Default.gif" select="ALL.PJC.showpage.*"><property name="descriptor_id" value="10"/><property name="AssignNodeMenu" value="pjc.getMenuID(top.node)"/><property name="nodestatus" value="public"/><property name="elementtype" value="soda"/><property name="nodetype" value="linkedfolder"/><node id="11" text="Project Home" icon="/projectconsole/pjc/Icons/Default.gif" openIcon="/projectconsole/pjc/Icons/Default.gif" select="ALL.PJC.showpage.*"><property name="descriptor_id" value="11"/><property name="AssignNodeMenu" value="pjc.getMenuID(top.node)"/><property name="nodestatus" value="public"/><property name="elementtype" value="soda"/><property name="nodetype" value="linkedfolder"/></node></node>'), (9, 'threshold', '60'),
  (9, 'artifact_repository', ''), (9, 'web_path', ''), (9, 'generation_period', '24'), (9, 'which_pages', 'All');
