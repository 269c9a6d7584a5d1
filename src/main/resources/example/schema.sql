-- Tables of the DBWeb example, applied when it starts: existing tables and rows are left alone.
create table if not exists author (id int auto_increment primary key, last varchar(60), first varchar(60),
  born date, living tinyint);
create table if not exists genre (id int primary key, name varchar(40));
create table if not exists author_genre (author_id int, genre_id int);
insert ignore into genre values (1, 'Poetry'), (2, 'Drama'), (3, 'Essays'), (4, 'Novels');
