/*
 * Stand-in for the client-side runtime (the "databinding" context file) that server-side
 * process scripts expect; no served package holds it. It holds only what the process script
 * built by DataSourceDMI.evalProcess calls: isc.Process (create, loadProcess, start, state,
 * getLastTaskOutput), the tasks ScriptTask, DSRequestTask and DefaultOperationTask,
 * isc.GraalDS.get, isc.DataSource._dataSources, isc.ClassFactory.getClass,
 * isc.Func.expressionToFunction, isc.getKeys, isc.isAn, isc.eval, isc.fromJavaMap,
 * isc.dsResponse, isc.logWarn and isc.logInfo.
 * Elements run in order; an element's nextElement names the ID of the one to run next.
 * loadProcess(id) reads the class path resource processes/<id>.proc.js, a JavaScript object
 * literal such as {elements: [{_constructor: "ScriptTask", script: "..."}]}.
 */
var isc = {
    DataSource: { _dataSources: {} },
    getKeys: function (o) { return Object.keys(o); },
    isAn: {
        Object: function (o) { return o != null && typeof o === 'object' && !Array.isArray(o); },
        Array: function (o) { return Array.isArray(o); }
    },
    eval: function (s) { return (0, eval)(s); },
    Func: {
        expressionToFunction: function (args, body) {
            try { return new Function(args, 'return (' + body + '\n);'); } catch (e) { return new Function(args, body); }
        }
    },
    logWarn: function (m) { Java.type('java.util.logging.Logger').getLogger('isc').warning(String(m)); },
    logInfo: function (m) { Java.type('java.util.logging.Logger').getLogger('isc').info(String(m)); },
    fromJavaMap: function (v) {
        if (v instanceof Java.type('java.util.Map')) {
            var o = {}, it = v.entrySet().iterator();
            while (it.hasNext()) { var e = it.next(); o[e.getKey()] = isc.fromJavaMap(e.getValue()); }
            return o;
        }
        if (v instanceof Java.type('java.util.List')) {
            var a = [];
            for (var i = 0; i < v.size(); i++) a.push(isc.fromJavaMap(v.get(i)));
            return a;
        }
        return v;
    },
    toJava: function (v) {
        if (v == null || Java.isJavaObject(v) || typeof v !== 'object') return v;
        if (Array.isArray(v)) {
            var l = new (Java.type('java.util.ArrayList'))();
            v.forEach(function (x) { l.add(isc.toJava(x)); });
            return l;
        }
        var m = new (Java.type('java.util.LinkedHashMap'))();
        for (var k in v) m.put(k, isc.toJava(v[k]));
        return m;
    },
    // a response-shaped object ({status, data}) becomes a DSResponse
    dsResponse: function (r) {
        if (isc.isAn.Object(r) && !Java.isJavaObject(r) && r.status != null) {
            var resp = new (Java.type('com.belvenix.datasource.DSResponse'))();
            resp.setStatus(r.status);
            resp.setData(r.data == null ? null : isc.toJava(r.data));
            r = resp;
        }
        isc._response = isc.toJava(r);
    },
    GraalDS: {
        get: function (id) {
            return isc.DataSource._dataSources[id] || (isc.DataSource._dataSources[id] = { ID: id });
        }
    },
    ClassFactory: {
        getClass: function (name) { var c = isc[name]; return c && c._isClass ? c : null; },
        defineClass: function (name, superName, props) {
            var cls = function () {};
            cls.prototype = superName ? Object.create(isc[superName].prototype) : {};
            Object.assign(cls.prototype, props);
            cls.prototype.getClassName = function () { return name; };
            cls._isClass = true;
            cls.create = function (cfg) { return Object.assign(new cls(), cfg); };
            return isc[name] = cls;
        }
    }
};

isc.ClassFactory.defineClass('Process', null, {
    start: function () {
        var els = this.elements || [], i = 0;
        if (!this.state) this.state = {};
        this._outputs = [];
        while (i >= 0 && i < els.length) {
            var el = els[i];
            el._process = this;
            var next = el.executeElement(this);
            i = next ? els.findIndex(function (e) { return e.ID === next; }) : i + 1;
        }
    },
    // output of the last task run that is of the class (or a subclass)
    getLastTaskOutput: function (className) {
        var cls = isc.ClassFactory.getClass(className);
        for (var i = this._outputs.length - 1; cls && i >= 0; i--) {
            if (this._outputs[i].task instanceof cls) return this._outputs[i].output;
        }
        return null;
    }
});
isc.Process.loadProcess = function (id) {
    var path = 'processes/' + id + '.proc.js';
    var input = Java.type('java.lang.Thread').currentThread().getContextClassLoader().getResourceAsStream(path);
    if (input == null) throw new Error('Process definition not found on the class path: ' + path);
    var text;
    try { text = new (Java.type('java.lang.String'))(input.readAllBytes(), 'UTF-8'); } finally { input.close(); }
    var cfg = isc.eval('(' + text + ')');
    cfg.elements = (cfg.elements || []).map(function (el) {
        return el.getClassName ? el : isc.ClassFactory.getClass(el._constructor).create(el);
    });
    return isc.Process.create(cfg);
};

isc.ClassFactory.defineClass('ProcessElement', null, {
    getProcess: function () { return this._process; },
    executeElement: function (process) {
        var state = process.state;
        var output = this.execute(this.inputField ? state[this.inputField] : undefined, state);
        if (this.outputField) state[this.outputField] = output;
        process._outputs.push({ task: this, output: output });
        return this.nextElement;
    }
});
isc.ClassFactory.defineClass('ScriptTask', 'ProcessElement', {
    execute: function (input, inputRecord) {
        return isc.Func.expressionToFunction('input,inputRecord,process', this.script)
            .call(this, input, inputRecord, this.getProcess());
    }
});
// runs a DSRequest on the server DataSource; criteria and values default to the process state's
isc.ClassFactory.defineClass('DSRequestTask', 'ProcessElement', {
    operationType: 'fetch',
    execute: function () {
        var state = this.getProcess().state;
        var req = new (Java.type('com.belvenix.datasource.DSRequest'))(this.dataSource || state.dsName, this.operationType);
        var criteria = this.criteria || state.criteria, values = this.values || state.values;
        if (criteria) req.setCriteria(isc.toJava(criteria));
        if (values) req.setValues(isc.toJava(values));
        return req.execute();
    }
});
// runs the built-in operation of the request the process serves
isc.ClassFactory.defineClass('DefaultOperationTask', 'DSRequestTask', {
    execute: function () { return dsRequest.execute(); }
});
