-- 需要加解密的表及字段(StatementInterceptor、DataEncryInit启动时读取)
CREATE TABLE IF NOT EXISTS t_encry_table (
  t_name    VARCHAR(64)   NOT NULL COMMENT '表名',
  t_columns VARCHAR(1024) NOT NULL COMMENT '加密字段名,多个用英文逗号分隔,不带空格,如 password,phone',
  is_wild   TINYINT       NOT NULL DEFAULT 0 COMMENT '1: 查询可能用 select *,启动时读取表的全部字段',
  PRIMARY KEY (t_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='数据加密表配置';
