-- The project's tables. Entity e is table t_e; its reference fields are listed in orm/refs.properties.
create table t_epm_model (fid bigint primary key, fnumber varchar(100), fname varchar(200), fshownumber varchar(100));
create table t_eb_dimension (fid bigint primary key, fmodelid bigint, fnumber varchar(100), fname varchar(200));
-- members of a dimension in its base tree
create table t_eb_member (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100),
    fname varchar(200), fparentid bigint, fdisable char(1) default '0');
create table t_eb_dimensionview (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fparentid bigint,
    fnumber varchar(100), fname varchar(200));
-- the tree of a view: the same member ids with the view's own parents
create table t_eb_viewmember (fviewid bigint, fmemberid bigint, fparentid bigint);
create table t_eb_businessmodel (fid bigint primary key, fmodelid bigint, fnumber varchar(100), fname varchar(200));
-- the view a business model uses per dimension
create table t_eb_bizmodelview (fbizmodelid bigint, fdimensionid bigint, fviewid bigint);
create table t_eb_templateentity (fid bigint primary key, fmodelid bigint, fbizmodelid bigint, fnumber varchar(100),
    fname varchar(200));
create table t_eb_applytemplate (fid bigint primary key, fmodelid bigint, fbizmodelid bigint, fnumber varchar(100),
    fname varchar(200));
-- member quotes of templates: a member, or a placeholder variable resolved by t_eb_taskvariableset
create table t_eb_memberquote (ftemplateid bigint, fdimensionid bigint, fmemberid bigint, fvariablenumber bigint);
create table t_eb_rptscheme (fid bigint primary key, fmodelid bigint, fbizrangeid bigint, forgviewid bigint,
    fnumber varchar(100), fname varchar(200), fstatus char(1), fapplyscope varchar(10), fdescription varchar(1000),
    fseq int, fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp);
create table t_eb_templateorg (fid bigint primary key, fschemeid bigint, ftemplateid bigint, fapplytemplateid bigint,
    forgid bigint, forgrange int, ftemplatetype char(1), fcreatorid bigint, fallocatetime timestamp, fseq int);
create table t_eb_schemeassign (fid bigint primary key, fschemeid bigint, fmodelid bigint, fbizrangeid bigint,
    fyear bigint, fdatatype bigint, fversion bigint);
create table t_eb_reportprocess (fid bigint primary key, fmodel bigint, ftemplate bigint, fentity bigint,
    fversion bigint, fdatatype bigint, fperiod bigint, fstatus varchar(10));
create table t_eb_approvebill (fid bigint primary key, freportprocessid bigint);
create table t_eb_applybill (fid bigint primary key, fschemeid bigint, fapplytemplateid bigint, forgid bigint);
-- business rules of a business model and the templates they relate to
create table t_eb_bizrule (fid bigint primary key, fmodelid bigint, fbizmodelid bigint, fnumber varchar(100),
    fname varchar(200));
create table t_eb_bizrulerelation (fruleid bigint, ftemplateid bigint);
create table t_eb_tasklist (fid bigint primary key, fmodelid bigint, fbizmodelid bigint);
create table t_eb_task (fid bigint primary key, ftasklistid bigint);
-- the templates of a task, keyed by the task id
create table t_eb_taskreftemplate (fid bigint, ftemplateid bigint);
create table t_eb_tasksave (fid bigint primary key, ftaskid bigint, forgid bigint, forgrange int, forgviewid bigint,
    ftaskstatus char(1));
-- placeholder variables of a report scheme or task: fvariablejsontext holds the member as {"id": ...}
create table t_eb_taskvariableset (fid bigint, fvariablenumber bigint, fvariablejsontext varchar(1000));
-- custom properties of a dimension, their values, and which member has which value
create table t_eb_customproperty (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100),
    fname varchar(200));
create table t_eb_custompropvalue (fid bigint primary key, fpropertyid bigint, fnumber varchar(100), fname varchar(200));
create table t_eb_memberpropvalue (fmemberid bigint, fpropvalueid bigint);
-- template permissions of users and user groups (usertype 1 user, 2 group) on orgs (entitytype 1) or
-- property values (entitytype 2); entity 0 stands for all orgs
create table t_eb_templateuser_entity (fid bigint primary key, fmodelid bigint, fuserid bigint, fusertype varchar(10),
    ftemplatetype varchar(10), ftemplateid bigint, fapplytemplate bigint, fentityid bigint, fentity_range varchar(10),
    fentitytype varchar(10));
