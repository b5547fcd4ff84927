-- alice is a system administrator, bob manages acme-docs, carol views acme-team
INSERT INTO member (id, username, email, flags) VALUES (1, 'alice', 'alice@example.com', 'admin'),
  (2, 'bob', 'bob@example.com', ''), (3, 'carol', 'carol@corp.example', '');
INSERT INTO grp (id, name, project) VALUES (1, 'acme-docs', FALSE), (2, 'acme', TRUE), (3, 'acme-team', FALSE), (4, 'acme-admin', FALSE);
INSERT INTO membership VALUES (2, 1, 'manager'), (3, 3, 'viewer');
-- 1 is a document shared with acme-team, 2 a folder, 3 an external document referred to by acme-team
INSERT INTO uri (id, path, folder, external, group_id) VALUES (1, '/acme/docs/a.xml', FALSE, FALSE, 1),
  (2, '/acme/docs', TRUE, FALSE, 1), (3, 'http://example.org/x', FALSE, TRUE, 1);
INSERT INTO host (id, name) VALUES (1, 'docs.localhost');
INSERT INTO host_alias VALUES ('alias.localhost', 1);
INSERT INTO group_uri VALUES (1, 1, 1), (3, 1, NULL);
INSERT INTO group_property VALUES (3, 'errorReportAddress', 'errors@corp.example');
INSERT INTO uri_reference VALUES (3, 3);
