-- Database objects of steps-model.json: the procedure STEP_CALL fails (division by zero) while
-- STEP_SWITCH.FAIL is true, and the golden customers refuse the name 'Rejected', so that an
-- integration job writing it fails.

create table STEP_SWITCH (FAIL boolean not null);
insert into STEP_SWITCH values (false);

create table STEP_LOG (WORKFLOW_ID numeric(38,0), STEP_NAME varchar(1926));

create procedure STEP_CALL(P_WORKFLOW_ID numeric, P_STEP_NAME varchar)
language sql
as $$ insert into STEP_LOG select P_WORKFLOW_ID, P_STEP_NAME from STEP_SWITCH where 1 / (case when FAIL then 0 else 1 end) = 1 $$;

alter table GD_CUSTOMER add constraint CK_GD_CUSTOMER_NAME check (NAME <> 'Rejected');
