-- Workflow (WF_*) tables and sequences for PostgreSQL, with the columns the module's SQL reads and
-- writes. They live in each data location's schema, next to its SA_/GD_ tables. Names are unquoted,
-- as in the module's SQL. Every statement is "if not exists", so the script can run on each start.

create sequence if not exists WF_SEQ_WORKFLOW_INST_ID;
create sequence if not exists WF_SEQ_STEP_INST_ID;
create sequence if not exists WF_SEQ_WORK_ITEM_ID;

create table if not exists WF_WORKFLOW_INSTANCE (
    ID                            numeric(38,0)  not null,
    WORKFLOW_DEF_NAME             varchar(128)   not null,
    INITIAL_STEP_NAME             varchar(1926)  not null,
    PRIORITY                      varchar(30)    not null,
    DUE_DATE                      timestamp(6),
    DESCRIPTION                   text           not null,
    INITIATOR_NAME                varchar(128)   not null,
    START_APP_NAME                varchar(128),
    START_BATCH_ID                numeric(38,0),
    START_DATE                    timestamp(6)   not null,
    END_DATE                      timestamp(6),
    START_COMMENT                 text,
    STATUS                        varchar(30)    not null,
    PARENT_RECORD_ENTITY          varchar(128),
    PARENT_RECORD_ID              text,
    PARENT_RECORD_ONE_TO_MANY_REF text,
    LAST_DUE_REMIND_DATE          timestamp(6),
    KILL_REQUESTOR                varchar(128),
    REVISION_ID                   bigint         not null,
    constraint PK_WF_WORKFLOW_INSTANCE primary key (ID)
);

-- One row per step instance; a user task is the USER_TASK_* columns of its step's row.
create table if not exists WF_STEP_INSTANCE (
    ID                             numeric(38,0)  not null,
    WORKFLOW_INSTANCE_ID           numeric(38,0)  not null,
    STEP_NAME                      varchar(1926)  not null,
    PREV_DATASET_LOAD_ID           numeric(38,0)  not null,
    CURR_DATASET_LOAD_ID           numeric(38,0)  not null,
    GD_SNAPSHOT_DATASET_LOAD_ID    numeric(38,0)  not null,
    WORKFLOW_DEF_NAME              varchar(128)   not null,
    SELECTED_TRANSITION_NAME       varchar(128),
    START_DATE                     timestamp(6),
    END_DATE                       timestamp(6),
    USER_TASK_CREATE_DATE          timestamp(6),
    USER_TASK_SELECTED_TRANSITION  varchar(128),
    USER_TASK_ASSIGNEE             varchar(128),
    USER_TASK_START_DATE           timestamp(6),
    USER_TASK_END_DATE             timestamp(6),
    USER_TASK_COMPONENT_ID         varchar(128),
    USER_TASK_COMPONENT_TYPE       varchar(30),
    USER_TASK_COMMENT              text,
    USER_TASK_LAST_DUE_REMIND_DATE timestamp(6),
    USER_TASK_LAST_TIM_REMIND_DATE timestamp(6),
    NEXT_TASK_ASSIGNEE             varchar(128),
    PARENT_STEP_INSTANCE_ID        numeric(38,0),
    PARENT_BRANCH_NAME             varchar(128),
    STEP_TYPE                      varchar(30)    not null,
    REVISION_ID                    bigint         not null,
    SEQUENCE_COUNTER               integer        not null,
    KILLED                         boolean        not null,
    constraint PK_WF_STEP_INSTANCE primary key (ID)
);

create table if not exists WF_USER_TASK_CANDIDATE (
    STEP_INSTANCE_ID numeric(38,0) not null,
    USERNAME         varchar(128)  not null,
    constraint PK_WF_USER_TASK_CANDIDATE primary key (STEP_INSTANCE_ID, USERNAME)
);

create table if not exists WF_BRANCH_INSTANCE (
    PARENT_STEP_INSTANCE_ID numeric(38,0)  not null,
    BRANCH_NAME             varchar(128)   not null,
    INITIAL_STEP_NAME       varchar(1926)  not null,
    END_DATE                timestamp(6),
    constraint PK_WF_BRANCH_INSTANCE primary key (PARENT_STEP_INSTANCE_ID, BRANCH_NAME)
);

-- Each row has exactly one owner: WORKFLOW_INSTANCE_ID (start attachment) or STEP_INSTANCE_ID
-- (user task attachment). An ID is unique per owner only: the workflows started from one selection
-- store the same start attachments, ids included. A table created with the former key on ID alone
-- loses it here.
create table if not exists WF_ATTACHMENT (
    ID                   varchar(36)   not null,
    WORKFLOW_INSTANCE_ID numeric(38,0),
    STEP_INSTANCE_ID     numeric(38,0),
    FILE_NAME            varchar(128)  not null,
    CONTENT              bytea         not null
);
alter table WF_ATTACHMENT drop constraint if exists PK_WF_ATTACHMENT;
create unique index if not exists UK_WF_ATTACHMENT_WF_INST on WF_ATTACHMENT (ID, WORKFLOW_INSTANCE_ID);
create unique index if not exists UK_WF_ATTACHMENT_STEP_INST on WF_ATTACHMENT (ID, STEP_INSTANCE_ID);

create table if not exists WF_ERROR (
    ID                   varchar(36)    not null,
    WORK_ITEM_ID         numeric(38,0),
    STEP_INSTANCE_ID     numeric(38,0)  not null,
    WORKFLOW_INSTANCE_ID numeric(38,0)  not null,
    ERROR_TYPE           varchar(30)    not null,
    ERROR_MESSAGE        varchar(4000)  not null,
    ERROR_DATE           timestamp(6)   not null,
    REVISION_ID          bigint         not null,
    constraint PK_WF_ERROR primary key (ID)
);

-- A non-null NODE_ID marks an item acquired by that cluster node.
create table if not exists WF_WORK_ITEM (
    ID                      numeric(38,0)  not null,
    WORKFLOW_INSTANCE_ID    numeric(38,0)  not null,
    STEP_INSTANCE_ID        numeric(38,0)  not null,
    HANDLER_TYPE            varchar(30)    not null,
    HANDLER_CONFIG          text           not null,
    NODE_ID                 varchar(128),
    EXEC_REMAINING_ATTEMPTS integer        not null,
    EXEC_COUNT              integer        not null,
    EXEC_AFTER              timestamp(6),
    EXCEPTION_MSG           varchar(4000),
    EXCEPTION_STACK         text,
    KILLED                  boolean        not null,
    REVISION_ID             bigint         not null,
    constraint PK_WF_WORK_ITEM primary key (ID)
);

create table if not exists WF_USER_NOTIFICATION_SETTINGS (
    APPLICATION_NAME               varchar(128) not null,
    USERNAME                       varchar(128) not null,
    ENABLE_CANDIDATE_NOTIFICATIONS boolean      not null,
    ENABLE_ASSIGNEE_NOTIFICATIONS  boolean      not null,
    ENABLE_TASK_TIME_NOTIFICATIONS boolean      not null,
    ENABLE_DUE_DATE_NOTIFICATIONS  boolean      not null,
    constraint PK_WF_USER_NOTIFICATION_SETTINGS primary key (APPLICATION_NAME, USERNAME)
);
