-- Tables of the host platform stand-in: the metadata of the entities that the platform holds.
create table if not exists t_meta_entity (fid bigint primary key, fnumber varchar(100), fapp varchar(50), fisv varchar(100));
