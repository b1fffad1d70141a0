-- PostgreSQL schema of the grinder import and the kl/letak lookups; safe to apply again.
CREATE SCHEMA IF NOT EXISTS brevir;

CREATE TABLE IF NOT EXISTS brevir.manifest (
	property varchar PRIMARY KEY,
	value varchar
);

CREATE TABLE IF NOT EXISTS brevir.kl (
	kod varchar PRIMARY KEY,
	pilid varchar,
	spcid varchar
);

CREATE TABLE IF NOT EXISTS brevir.letak (
	name varchar PRIMARY KEY,
	content bytea
);
