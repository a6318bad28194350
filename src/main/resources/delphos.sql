-- The database that Util opens: psql -h localhost -U postgres -f src/main/resources/delphos.sql
-- It can be loaded again on a database that already has it.
ALTER USER postgres PASSWORD 'DB_PASSWORD';
SELECT 'CREATE DATABASE delphos' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'delphos')\gexec
\c delphos

CREATE TABLE IF NOT EXISTS poblacion (
    numeroidentafiliado varchar PRIMARY KEY,
    huelladactilar bytea NOT NULL
);

-- The fingerprints by the ID they are deleted by: a DELETE here removes the row from poblacion.
CREATE OR REPLACE VIEW thuelladactilar AS
    SELECT numeroidentafiliado AS id FROM poblacion;
