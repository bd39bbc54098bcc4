-- Example data: one model, an Entity view, a business model, templates allocated by report schemes and tasks.
insert into t_epm_model (fid, fnumber, fname, fshownumber) values (1, 'M01', '预算体系', 'M01');
insert into t_eb_dimension (fid, fmodelid, fnumber, fname) values
    (10, 1, 'Entity', '组织'), (11, 1, 'Version', '版本'), (12, 1, 'DataType', '数据类型'),
    (13, 1, 'BudgetPeriod', '期间'), (14, 1, 'Account', '科目');
-- the Entity base tree: E > E01 > (E0101, E0102), E > E02
insert into t_eb_member (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, fdisable) values
    (100, 1, 10, 'E', '集团', null, '0'), (101, 1, 10, 'E01', '华东', 100, '0'),
    (102, 1, 10, 'E0101', '上海', 101, '0'), (103, 1, 10, 'E0102', '杭州', 101, '0'),
    (104, 1, 10, 'E02', '华南', 100, '0'), (105, 1, 10, 'E03', '停用', 100, '1'),
    (110, 1, 11, 'V01', '预算版', null, '0'), (120, 1, 12, 'D01', '预算数', null, '0'),
    (130, 1, 13, 'FY2026', '2026年', null, '0'), (131, 1, 13, 'FY2027', '2027年', null, '0'), (140, 1, 14, 'A01', '收入', null, '0'),
    (141, 1, 14, 'A02', '成本', null, '0');
-- the Entity view V1 leaves out E0102 and puts E02 under E01; its child view V11 holds E > E01 > E0101
insert into t_eb_dimensionview (fid, fmodelid, fdimensionid, fparentid, fnumber, fname) values
    (20, 1, 10, null, 'V1', '管理视图'), (21, 1, 10, 20, 'V11', '华东视图');
insert into t_eb_viewmember (fviewid, fmemberid, fparentid) values (20, 100, null), (20, 101, 100), (20, 102, 101),
    (20, 104, 101), (20, 105, 100), (21, 100, null), (21, 101, 100), (21, 102, 101);
insert into t_epm_model (fid, fnumber, fname, fshownumber) values (2, 'M02', '其他体系', 'M02');
insert into t_eb_businessmodel (fid, fmodelid, fnumber, fname) values (30, 1, 'B01', '经营预算'), (31, 1, 'B02', '资本预算'),
    (32, 2, 'B03', '其他预算');
insert into t_eb_bizrule (fid, fmodelid, fbizmodelid, fnumber, fname) values (700, 1, 30, 'R01', '收入规则');
insert into t_eb_bizmodelview (fbizmodelid, fdimensionid, fviewid) values (30, 10, 20);
insert into t_eb_templateentity (fid, fmodelid, fbizmodelid, fnumber, fname) values
    (200, 1, 30, 'T01', '收入预算表'), (201, 1, 30, 'T02', '成本预算表'), (202, 1, 30, 'T03', '费用预算表');
-- T02 quotes the account A01 and the version that the task list's variable 8 stands for; T01 quotes the account that
-- the scheme's variable 7 stands for
insert into t_eb_memberquote (ftemplateid, fdimensionid, fmemberid, fvariablenumber) values (201, 14, 140, null), (200, 14, null, 7),
    (201, 11, null, 8);
-- scheme S01 is assigned to the business model for FY2026; S02 is enabled but not assigned; S03 is disabled; S04 has no allocation
insert into t_eb_rptscheme (fid, fmodelid, fbizrangeid, forgviewid, fnumber, fname, fstatus, fapplyscope, fseq) values
    (300, 1, 30, 20, 'S01', '年度预算', '1', '1', 1), (301, 1, 30, 20, 'S02', '补充预算', '1', '1', 2),
    (302, 1, 30, 20, 'S03', '停用方案', '0', '1', 3), (303, 1, 30, 20, 'S04', '空方案', '1', '1', 4);
insert into t_eb_schemeassign (fid, fschemeid, fmodelid, fbizrangeid, fyear, fdatatype, fversion) values
    (310, 300, 1, 30, 130, 120, 110), (311, 302, 1, 30, 130, 120, 110);
insert into t_eb_taskvariableset (fid, fvariablenumber, fvariablejsontext) values (300, 7, '{"id": 141, "number": "A02"}');
-- T01 on E0101 alone; T02 on E01 and all below it; T03 on E0101 in S02 and S03; AP01 on E02 in S01
insert into t_eb_templateorg (fid, fschemeid, ftemplateid, fapplytemplateid, forgid, forgrange, ftemplatetype) values
    (400, 300, 200, null, 102, 10, '0'), (401, 300, 201, null, 101, 50, '0'),
    (402, 301, 202, null, 102, 10, '0'), (403, 302, 202, null, 102, 10, '0'), (404, 300, null, 210, 104, 10, '1');
insert into t_eb_reportprocess (fid, fmodel, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus) values
    (500, 1, 200, 102, 110, 120, 130, 'A'), (501, 1, 201, 102, 110, 120, 130, 'B'),
    (502, 1, 201, 104, 110, 120, 130, 'A'), (503, 1, 202, 102, 110, 120, 130, 'A');
-- the report process of T01 on E0101 has an approve bill; AP01 on E02 in S01 has an apply bill
insert into t_eb_approvebill (fid, freportprocessid) values (510, 500);
insert into t_eb_applybill (fid, fschemeid, fapplytemplateid, forgid) values (520, 300, 210, 104);
-- task list L01 of the business model: its task's save gives T02 to E02 (status 1); a draft save gives it to E0101
insert into t_eb_tasklist (fid, fmodelid, fbizmodelid) values (600, 1, 30);
insert into t_eb_task (fid, ftasklistid) values (610, 600);
insert into t_eb_taskvariableset (fid, fvariablenumber, fvariablejsontext) values (600, 8, '{"id": 110, "number": "V01"}');
insert into t_eb_taskreftemplate (fid, ftemplateid) values (610, 201);
insert into t_eb_tasksave (fid, ftaskid, forgid, forgrange, forgviewid, ftaskstatus) values
    (620, 610, 104, 10, 20, '1'), (621, 610, 102, 10, 20, '0');
-- users: u01 is in the group g01
insert into t_bos_user (fid, fnumber, fname) values (900, 'u01', '张三'), (901, 'u02', '李四');
insert into t_bos_usergroup (fid, fnumber, fname) values (910, 'g01', '财务组');
insert into t_bos_usergroupstaff (fusergroupid, fuserid) values (910, 900);
insert into t_eb_applytemplate (fid, fmodelid, fbizmodelid, fnumber, fname) values (210, 1, 30, 'AP01', '项目申报表');
-- the custom property 区域 of orgs: E0101 is 沿海, E02 is 内陆
insert into t_eb_customproperty (fid, fmodelid, fdimensionid, fnumber, fname) values (800, 1, 10, 'P01', '区域');
insert into t_eb_custompropvalue (fid, fpropertyid, fnumber, fname) values (810, 800, 'P0101', '沿海'), (811, 800, 'P0102', '内陆');
insert into t_eb_memberpropvalue (fmemberid, fpropvalueid) values (102, 810), (104, 811);
-- template permissions: on members with ranges, on all orgs (0) for the group, on property values
insert into t_eb_templateuser_entity (fid, fmodelid, fuserid, fusertype, ftemplatetype, ftemplateid, fapplytemplate,
    fentityid, fentity_range, fentitytype) values
    (1001, 1, 900, '1', '0', 200, null, 102, '10', '1'), (1002, 1, 901, '1', '0', 201, null, 101, '50', '1'),
    (1003, 1, 901, '1', '0', 202, null, 100, '20', '1'), (1004, 1, 910, '2', '1', null, 210, 0, null, '1'),
    (1005, 1, 900, '1', '1', null, 210, 810, null, '2'), (1006, 1, 901, '1', '0', 200, null, 104, '10', '1'),
    (1007, 1, 900, '1', '0', 201, null, 811, null, '2');
