-- Part of the host stand-in: database objects the example model's workflows use, run in each data
-- location that deploys example-model.json: the procedure of the call-procedure automation and the
-- table it writes to.

create table if not exists CUSTOMER_AUDIT_LOG (
    WORKFLOW_ID numeric(38,0),
    STEP_NAME   varchar(1926),
    LOGGED_AT   timestamp(6) default current_timestamp
);

create or replace procedure CUSTOMER_AUDIT(P_WORKFLOW_ID numeric, P_STEP_NAME varchar)
language sql
as $$ insert into CUSTOMER_AUDIT_LOG (WORKFLOW_ID, STEP_NAME) values (P_WORKFLOW_ID, P_STEP_NAME) $$;
