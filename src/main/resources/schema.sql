create table t_er_repayrecentry (fentryid bigint primary key, fid bigint, frecbillid bigint);
