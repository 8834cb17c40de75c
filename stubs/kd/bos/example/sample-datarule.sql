-- Sample input of the example start PermLogExample, which plays the host platform (not part of
-- this module): two data rule log rows (busitype datarule, images in
-- fpre_data/fafter_data) and the form the rules are on. Run with: diff 1001 1002
DELETE FROM t_perm_log WHERE fid IN (1001, 1002);
DELETE FROM t_meta_entity WHERE fid = 'bos_user';
INSERT INTO t_meta_entity (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '');
INSERT INTO t_perm_log (fid, fbusi_type, foper_time, fhas_gendiff, fpre_data, fafter_data) VALUES
 (1001, 'datarule', CURRENT_TIMESTAMP, '0',
  '{"baseInfo":{"entityId":"bos_user","drNumber":"DR01","drName":"Own users","ruleText":"creator = me","drEnable":"1"},"affectUserList":[]}',
  '{"baseInfo":{"entityId":"bos_user","drNumber":"DR01","drName":"Own and team users","ruleText":"creator in team","drEnable":"1"},"affectUserList":[{"fid":11,"fnumber":"u11","fusername":"alice","ftruename":"Alice"},{"fid":12,"fnumber":"u12","fusername":"bob","ftruename":"Bob"}]}'),
 (1002, 'datarule', CURRENT_TIMESTAMP, '0',
  '{"baseInfo":{"entityId":"bos_user","drNumber":"DR02","drName":"All users","ruleText":"1 = 1","drEnable":"1"},"affectUserList":[]}',
  '{"baseInfo":{"entityId":"bos_user","drNumber":"DR02","drName":"All users","ruleText":"1 = 1","drEnable":"0"},"affectUserList":[{"fid":13,"fnumber":"u13","fusername":"carol","ftruename":"Carol"}]}');
