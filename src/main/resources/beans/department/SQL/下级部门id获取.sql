with recursive s (departmentid) as (
  select departmentid from sys_department where siteid = $siteid$ and parentid = $departmentid$ and $departmentid$ <> 0
  union
  select c.departmentid from sys_department c
  inner join s on c.parentid = s.departmentid
  where c.siteid = $siteid$
)
select departmentid from s where departmentid <> $departmentid$
