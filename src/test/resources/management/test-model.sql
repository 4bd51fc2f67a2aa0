-- The procedure of the test model's Audit workflow: it divides by the number of AUDIT_PASS rows of
-- the workflow, so it fails (division by zero) until a test lets the workflow pass.

create table if not exists AUDIT_PASS (WORKFLOW_ID numeric(38,0));

create table if not exists AUDIT_LOG (WORKFLOW_ID numeric(38,0));

create or replace procedure CHECKED_AUDIT(P_WORKFLOW_ID numeric)
language sql
as $$ insert into AUDIT_LOG (WORKFLOW_ID) select P_WORKFLOW_ID where 1 / (select count(*) from AUDIT_PASS where WORKFLOW_ID = P_WORKFLOW_ID) = 1 $$;
