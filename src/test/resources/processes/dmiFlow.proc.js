{
    elements: [
        {_constructor: "ScriptTask", criteria: {fieldName: "catId.title", operator: "notNull"},
         script: "process.state.dsResponse = {status: 0, data: {op: inputRecord.operationType, crit: inputRecord.criteria, "
               + "user: inputRecord.auth.userId, roles: inputRecord.auth.roles, cat: inputRecord.catId.title}}"}
    ]
}
