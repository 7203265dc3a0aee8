-- The anthstocks schema: the tables and columns that TickerPrice's queries use.
create schema if not exists anthstocks;

-- One row per stock; id is the stock's 512-byte block number in the memory-mapped file.
create table if not exists anthstocks.stocks (
    id integer primary key,
    token bigint not null,
    symbol varchar(64) not null,
    status integer not null default 0
);

-- The Kite account; load_account_params keeps the last row.
create table if not exists anthstocks.zerodhausrtbl (
    apikey varchar(64),
    secretkey varchar(64),
    sessionkey varchar(128),
    userid varchar(32),
    reqtoken varchar(128)
);

create table if not exists anthstocks.candles1 (
    pkey varchar(128) primary key,
    token bigint,
    dt varchar(16),
    tm varchar(16),
    open double precision,
    close double precision,
    high double precision,
    low double precision,
    volume bigint,
    symbol varchar(64),
    inprogress integer,
    veiwtype integer
);
