CREATE SEQUENCE IF NOT EXISTS article_seq;

CREATE TABLE IF NOT EXISTS article (
    id          BIGINT PRIMARY KEY,
    title       VARCHAR(64),
    dept_id     BIGINT,
    tags        VARCHAR(1024),
    create_time TIMESTAMP,
    update_time TIMESTAMP,
    creator     VARCHAR(64),
    updater     VARCHAR(64),
    deleted     BOOLEAN
);

CREATE TABLE IF NOT EXISTS note (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    article_id     BIGINT,
    dept_id        BIGINT,
    owner_id       BIGINT,
    create_time    TIMESTAMP,
    update_time    TIMESTAMP,
    create_user_id BIGINT,
    update_user_id BIGINT,
    create_user    VARCHAR(64),
    update_user    VARCHAR(64),
    deleted        INT
);
