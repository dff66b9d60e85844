-- The tables that the application's own SQL names.
-- mirror: t_er_reimctl_expenseitems = er_reimctldept_relation.expenseitems (fbasedataid = fbasedataid)
create table t_er_reimctl_expenseitems (fpkid bigint auto_increment primary key, fid bigint, fbasedataid bigint);
-- mirror: t_er_repayrecentry = er_repaymentbill.recentry (fentryid = id, frecbillid = recbillid)
create table t_er_repayrecentry (fentryid bigint primary key, fid bigint, frecbillid bigint);
