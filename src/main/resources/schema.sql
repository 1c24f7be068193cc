-- Database xsht26 dan tabel myorder yang dibaca connDb.main.
-- Jalankan: psql -h localhost -U postgres -f src/main/resources/schema.sql (boleh diulang).
SELECT 'CREATE DATABASE xsht26' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'xsht26')\gexec
\connect xsht26
CREATE TABLE IF NOT EXISTS myorder (
    id serial PRIMARY KEY,
    item text NOT NULL
);
