DELETE FROM note;
DELETE FROM article;
INSERT INTO article (id, title, dept_id, creator, create_time) VALUES
    (1, 'a1', 1, '7', TIMESTAMP '2026-01-01 00:00:00'),
    (2, 'a2', 2, '7', TIMESTAMP '2026-01-02 00:00:00'),
    (3, 'a3', 1, '8', TIMESTAMP '2026-01-02 00:00:00'),
    (4, 'a4', 2, '8', TIMESTAMP '2026-01-02 00:00:00'),
    (5, 'a5', 3, '9', TIMESTAMP '2026-01-03 00:00:00');
INSERT INTO note (id, article_id, dept_id, owner_id) VALUES
    (10, 3, 1, 7),
    (11, 1, 2, 8),
    (12, 2, 1, 9);
