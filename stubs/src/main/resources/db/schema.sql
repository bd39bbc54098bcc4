-- The host's own tables: users, user groups and the users of each group.
create table t_bos_user (fid bigint primary key, fnumber varchar(100), fname varchar(200));
create table t_bos_usergroup (fid bigint primary key, fnumber varchar(100), fname varchar(200));
create table t_bos_usergroupstaff (fusergroupid bigint, fuserid bigint);
