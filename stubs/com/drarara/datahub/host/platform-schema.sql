-- Part of the host stand-in: the platform repository's notification server tables, as the workflow module reads them (PostgreSQL).

create table if not exists MTA_NOTIF_SERVER (
    UUID       uuid         not null,
    NAME       varchar(128) not null,
    PLUGIN_ID  varchar(128) not null,
    IS_DEFAULT boolean      not null,
    UPDDATE    timestamp(6),
    constraint PK_MTA_NOTIF_SERVER primary key (UUID)
);

create table if not exists MTA_NOTIF_SERVER_PROP (
    O_NOTIFSERVER uuid          not null,
    NAME          varchar(128)  not null,
    VALUE         varchar(4000),
    constraint PK_MTA_NOTIF_SERVER_PROP primary key (O_NOTIFSERVER, NAME)
);
