insert into sys_object (table_name, table_comment, uniquecolumnname, status, createdate)
values ($table_name$, $table_comment$, $uniquecolumnname$, 'new', now())
