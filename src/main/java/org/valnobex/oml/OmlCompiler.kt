package org.valnobex.oml

object OmlCompiler {
    /**
     * Runs the whole pipeline in order: lex, parse, emit, add a trailing STOP, optionally
     * optimize, check the size budget, then encode. Any Problem raised along the way becomes a
     * single diagnostic with null bytecode, and other exceptions are not caught here. The third
     * Compilation value is the instruction count after optimization.
     */
    fun compile(source: String, optimize: Boolean = true): Compilation {
        return try {
            if (source.length > 65_536) issue(
                Token("", 1, 1),
                "limit",
                "Source exceeds 65536 characters"
            )
            val program = Parser(lex(source)).parse()
            val ir = mutableListOf<Bytecode.Instruction>().also { emit(program, it) }
            // An empty program, or one ending in a LOOP's END, gets STOP appended, while an
            // explicit final STOP is not doubled.
            if (ir.lastOrNull()?.op != Bytecode.Op.STOP) ir += Bytecode.Instruction(Bytecode.Op.STOP)
            val optimized = if (optimize) optimize(ir) else ir
            // Each instruction counts one byte plus its data, with a fixed 20 added. For example,
            // FPS 10 followed by STOP gives 2 + 1 + 20 = 23. The check runs on the optimized list,
            // so optimization can bring a program under the limit.
            val size = optimized.sumOf { it.data.size + 1 } + Bytecode.HEADER
            if (size > Bytecode.MAX_SIZE) issue(Token("", 1, 1), "limit", "Program exceeds 16384 bytes")
            val bytecode = Bytecode.encode(optimized)
            // The decoded result is discarded, and the call runs over the freshly encoded bytes
            // before any Compilation is returned.
            Bytecode.decode(bytecode)
            Compilation(bytecode, emptyList(), optimized.size)
        } catch (problem: Problem) {
            Compilation(null, listOf(problem.diagnostic))
        }
    }

    /**
     * When quoted is true, text holds the string contents with quotes and escapes removed.
     */
    private data class Token(
        val text: String,
        val line: Int,
        val column: Int,
        val quoted: Boolean = false,
    ) {
        /**
         * Keywords compare case-insensitively, so "loop" and "Loop" both match LOOP.
         */
        val keyword: String get() = text.uppercase()
    }

    /**
     * body is filled only for LOOP and FRAME, and rows only for MATRIX; all other statements keep
     * the empty defaults.
     */
    private data class Statement(
        val name: Token,
        val args: List<Token>,
        val body: List<Statement> = emptyList(),
        val rows: List<List<Token>> = emptyList(),
    )

    /**
     * Used only to unwind to compile, which turns it into a Diagnostic.
     */
    private class Problem(val diagnostic: Diagnostic) : RuntimeException()

    private fun issue(token: Token, code: String, message: String): Nothing =
        throw Problem(Diagnostic(token.line, token.column, code, message, token.text))

    /**
     * Both toIntOrNull and the regex must accept the text. So "+5" fails even though it parses,
     * while "007" passes as 7. Quoted numbers are always rejected.
     */
    private fun integer(token: Token, range: IntRange): Int {
        val value = token.text.toIntOrNull()
        if (token.quoted || value == null || value !in range || !token.text.matches(Regex("-?[0-9]+"))) {
            issue(token, "range", "Expected an integer in $range")
        }
        return value
    }

    /**
     * Produces one token list per non-empty line. Lines holding only whitespace or a comment are
     * dropped, but index + 1 keeps the original line number on each token.
     */
    private fun lex(source: String): List<List<Token>> = source.lineSequence().mapIndexedNotNull { index, line ->
        val tokens = mutableListOf<Token>()
        var position = 0
        while (position < line.length) {
            when {
                line[position].isWhitespace() -> position++
                line[position] == '#' -> break
                line[position] == '"' -> {
                    val column = position + 1
                    position++
                    val text = buildString {
                        while (position < line.length && line[position] != '"') {
                            var char = line[position++]
                            if (char == '\\') {
                                // Only \\ and \" are escapes, so a backslash at line end or before
                                // any other character is an error. Lexing errors carry the whole
                                // line as their token text.
                                if (position == line.length || (line[position] != '\\' && line[position] != '"')) {
                                    issue(Token(line, index + 1, column), "escape", "Invalid string escape")
                                }
                                char = line[position++]
                            }
                            append(char)
                        }
                    }
                    // The inner loop reached line end without finding a closing quote.
                    if (position == line.length) issue(
                        Token(
                            line,
                            index + 1,
                            column
                        ), "string", "Missing closing quote"
                    )
                    position++
                    if (position < line.length && !line[position].isWhitespace() && line[position] != '#') {
                        issue(Token(line, index + 1, position + 1), "syntax", "Expected a separator after the string")
                    }
                    tokens += Token(text, index + 1, column, true)
                }

                else -> {
                    val column = position + 1
                    val start = position
                    // An unquoted token runs until whitespace or #, so quote characters inside it
                    // are taken literally.
                    while (position < line.length && !line[position].isWhitespace() && line[position] != '#') {
                        position++
                    }
                    tokens += Token(line.substring(start, position), index + 1, column)
                }
            }
        }
        tokens.takeIf { it.isNotEmpty() }
    }.toList()

    /**
     * index is shared across recursive block calls. A nested block resumes where its parent
     * stopped, and the parent continues after the nested END.
     */
    private class Parser(private val lines: List<List<Token>>) {
        private var index = 0

        fun parse(): List<Statement> {
            val header = lines.firstOrNull()
                ?: issue(Token("", 1, 1), "version", "Expected OML 1.0")
            // The header must be exactly two unquoted tokens: OML in any case, then the literal
            // text 1.0, so "1.00" or "1" fail.
            if (header.size != 2 || header[0].keyword != "OML" || header[1].text != "1.0" || header.any { it.quoted }) {
                issue(header[0], "version", "Expected OML 1.0")
            }
            // Skips the header line before parsing top-level statements with no open block.
            index++
            return block(null, 0)
        }

        // open is the LOOP or FRAME token that started this block, or null at top level. depth
        // counts enclosing LOOPs only.
        private fun block(open: Token?, depth: Int): List<Statement> = buildList {
            while (index < lines.size) {
                val line = lines[index++]
                // lex drops empty lines, so every line has at least one token.
                val name = line.first()
                if (name.quoted) issue(name, "syntax", "Expected an instruction")
                val args = line.drop(1)
                when (name.keyword) {
                    "END" -> {
                        // An END at top level or with arguments is an error. Otherwise END closes
                        // the current block and returns its statements.
                        if (open == null || args.isNotEmpty()) issue(name, "block", "Unexpected END")
                        return this
                    }

                    "MATRIX" -> {
                        val rows = mutableListOf<List<Token>>()
                        // Rows are taken as raw token lists up to the next line whose first token
                        // reads END. Their values are checked later, in emit.
                        while (index < lines.size && lines[index].first().keyword != "END") {
                            if (rows.size == 16) issue(lines[index].first(), "matrix", "Expected END after 16 rows")
                            rows += lines[index++]
                        }
                        // Exactly 16 rows must have been read, and the END line must be a lone
                        // unquoted token. For example, 15 rows then END fails here, while a
                        // seventeenth row is caught inside the loop above.
                        if (rows.size != 16 || index == lines.size || lines[index].size != 1 || lines[index][0].quoted) issue(
                            name,
                            "matrix",
                            "Expected 16 rows and END"
                        )
                        index++
                        add(Statement(name, args, rows = rows))
                    }

                    "LOOP", "FRAME" -> {
                        // A LOOP met at depth 8 fails, so at most eight LOOPs can nest. A FRAME
                        // body may not contain LOOP or FRAME at all, and FRAME does not raise
                        // depth.
                        if (name.keyword == "LOOP" && depth == 8 || open?.keyword == "FRAME") issue(
                            name,
                            "block",
                            "Invalid block nesting"
                        )
                        add(
                            Statement(
                                name,
                                args,
                                block(name, if (name.keyword == "LOOP") depth + 1 else depth)
                            )
                        )
                    }

                    else -> add(Statement(name, args))
                }
            }
            // Running out of lines inside a LOOP or FRAME reports the opening token.
            if (open != null) issue(open, "block", "Missing END")
        }
    }

    /**
     * Appends instructions in statement order, recursing into LOOP and FRAME bodies. The helpers
     * below read the current statement's args, and arity runs first so later index access stays
     * within args.
     */
    private fun emit(statements: List<Statement>, ir: MutableList<Bytecode.Instruction>) {
        statements.forEach { statement ->
            val name = statement.name
            val args = statement.args
            fun bytes(vararg values: Int) = values.map(Int::toByte).toByteArray()
            fun append(op: Bytecode.Op, data: ByteArray = ByteArray(0)) {
                ir += Bytecode.Instruction(op, data)
            }

            fun number(index: Int, range: IntRange): Int = integer(args[index], range)

            fun u8(index: Int) = number(index, 0..255)
            fun s8(index: Int) = number(index, -128..127)
            // Returns the keyword's position in values. So POWER OFF emits 0 and ON emits 1;
            // HORIZONTAL emits 0 and VERTICAL emits 1.
            fun choice(index: Int, vararg values: String): Int {
                if (args[index].quoted) issue(args[index], "argument", "Expected an unquoted keyword")
                if (args[index].keyword !in values) issue(
                    args[index],
                    "argument",
                    "Expected ${values.joinToString(" or ")}"
                )
                return values.indexOf(args[index].keyword)
            }

            fun time(index: Int): ByteArray {
                // Digits followed by ms or s in any case are accepted, so "1.5s" or a bare "100"
                // do not match.
                val match = Regex("([0-9]+)(ms|s)", RegexOption.IGNORE_CASE).matchEntire(args[index].text)
                if (match == null) issue(args[index], "time", "Expected milliseconds or seconds, such as 100ms")
                val amount = match.groupValues[1].toLongOrNull()
                val factor = if (match.groupValues[2].equals("s", true)) 1_000L else 1L
                // The upper bound is divided by factor so the result stays at most 3,600,000 ms:
                // 3600s passes as 3,600,000, and 3601s fails. Zero is rejected.
                if (args[index].quoted || amount == null || amount !in 1L..Bytecode.MAX_TIME / factor) issue(
                    args[index],
                    "time",
                    "Duration is out of range"
                )
                // The millisecond count is written as four bytes by Bytecode.bytes.
                return Bytecode.bytes(amount * factor, 4)
            }

            fun arity(expected: Int) {
                if (args.size != expected) issue(name, "arity", "Expected $expected arguments")
            }

            when (name.keyword) {
                "FPS" -> {
                    arity(1); append(Bytecode.Op.FPS, bytes(number(0, 1..30)))
                }

                "FADE" -> {
                    arity(2); append(Bytecode.Op.FADE, bytes(u8(0)) + time(1))
                }

                "NOTE" -> {
                    arity(2); append(Bytecode.Op.NOTE, Bytecode.bytes(number(0, 100..5000).toLong(), 2) + time(1))
                }

                "SILENCE" -> {
                    arity(1); append(Bytecode.Op.SILENCE, time(0))
                }

                "SOUND_STOP" -> {
                    arity(0); append(Bytecode.Op.SOUND_STOP)
                }

                "CLEAR" -> {
                    arity(0); append(Bytecode.Op.CLEAR)
                }

                "FILL" -> {
                    arity(1); append(Bytecode.Op.FILL, bytes(u8(0)))
                }

                "BRIGHTNESS" -> {
                    arity(1); append(Bytecode.Op.BRIGHTNESS, bytes(u8(0)))
                }

                "POWER" -> {
                    arity(1); append(Bytecode.Op.POWER, bytes(choice(0, "OFF", "ON")))
                }

                "PIXEL" -> {
                    arity(3); append(Bytecode.Op.PIXEL, bytes(number(0, 0..15), number(1, 0..15), u8(2)))
                }

                "TEXT" -> {
                    arity(4)
                    val text = args[2]
                    // Length and character codes are checked on the unescaped contents. Each
                    // character must be in 32..126, and at most 20 fit.
                    if (!text.quoted || text.text.length > 20 || text.text.any { it.code !in 32..126 }) {
                        issue(
                            text,
                            "text",
                            "Expected a quoted string of up to 20 printable ASCII characters"
                        )
                    }
                    // The data order differs from the argument order: x, y, the color from the
                    // fourth argument, the length, then the text bytes.
                    append(
                        Bytecode.Op.TEXT,
                        bytes(s8(0), s8(1), u8(3), text.text.length) + text.text.encodeToByteArray()
                    )
                }

                "SHIFT" -> {
                    arity(2); append(Bytecode.Op.SHIFT, bytes(number(0, -15..15), number(1, -15..15)))
                }

                "ROTATE" -> {
                    // 90, 180 and 270 become 1, 2 and 3. In-range values that are not multiples of
                    // 90, such as 100, fail.
                    arity(1); val angle = number(0, 90..270)
                    if (angle % 90 != 0) issue(
                        args[0],
                        "argument",
                        "Expected 90, 180 or 270"
                    ); append(Bytecode.Op.ROTATE, bytes(angle / 90))
                }

                "FLIP" -> {
                    arity(1); append(
                        Bytecode.Op.FLIP,
                        bytes(choice(0, "HORIZONTAL", "VERTICAL"))
                    )
                }

                "INVERT" -> {
                    arity(0); append(Bytecode.Op.INVERT)
                }

                "MATRIX" -> {
                    arity(1)
                    val mode = args[0]
                    if (mode.quoted || mode.keyword !in setOf("DEC", "HEX", "BIN")) issue(
                        mode,
                        "matrix",
                        "Expected DEC, HEX or BIN"
                    )
                    // Rows are flattened row by row into 256 bytes, and the parser guarantees
                    // there are 16 rows.
                    val pixels = statement.rows.flatMap { row ->
                        if (row.size != 16) issue(row[0], "matrix", "Expected 16 values")
                        row.map { value ->
                            when {
                                mode.keyword == "DEC" -> integer(value, 0..255)

                                // BIN values 0 and 1 become 0 and 255.
                                mode.keyword == "BIN" -> integer(value, 0..1) * 255

                                // HEX needs exactly two digits per value, so "F" or "0x0F" fail.
                                !value.quoted && Regex("[0-9a-fA-F]{2}").matches(value.text) -> value.text.toInt(16)
                                else -> issue(value, "matrix", "Expected two hex digits")
                            }
                        }
                    }
                    // Matrix content is emitted as RAW in every mode, and optimize may later
                    // rewrite it.
                    append(Bytecode.Op.RAW, pixels.map(Int::toByte).toByteArray())
                }

                "LINE" -> {
                    arity(5); append(Bytecode.Op.LINE, bytes(s8(0), s8(1), s8(2), s8(3), u8(4)))
                }

                "RECT", "FILL_RECT" -> {
                    arity(5); append(
                        if (name.keyword == "RECT") Bytecode.Op.RECT else Bytecode.Op.FILL_RECT,
                        bytes(s8(0), s8(1), number(2, 1..16), number(3, 1..16), u8(4))
                    )
                }

                "CIRCLE", "FILL_CIRCLE" -> {
                    arity(4); append(
                        if (name.keyword == "CIRCLE") Bytecode.Op.CIRCLE else Bytecode.Op.FILL_CIRCLE,
                        bytes(s8(0), s8(1), number(2, 0..15), u8(3))
                    )
                }

                "PRESENT" -> {
                    arity(0); append(Bytecode.Op.PRESENT)
                }

                "WAIT" -> {
                    arity(1); append(Bytecode.Op.WAIT, time(0))
                }

                "LOOP" -> {
                    arity(1)
                    // An unquoted FOREVER in any case encodes as count 0. Otherwise the count is
                    // 1..65535 in two bytes, the body follows, and END closes it.
                    append(
                        Bytecode.Op.LOOP,
                        Bytecode.bytes(
                            if (args[0].quoted || args[0].keyword != "FOREVER") number(
                                0,
                                1..65535
                            ).toLong() else 0L, 2
                        )
                    )
                    emit(statement.body, ir)
                    append(Bytecode.Op.END)
                }

                "STOP" -> {
                    arity(0); append(Bytecode.Op.STOP)
                }

                "FRAME" -> {
                    // FRAME takes either no arguments or exactly DURATION followed by a time, so a
                    // single argument fails arity.
                    if (args.isNotEmpty()) {
                        arity(2); if (args[0].quoted || args[0].keyword != "DURATION") issue(
                            args[0],
                            "frame",
                            "Expected DURATION"
                        )
                    }
                    // Only names in graphics may appear in a frame body, and the first statement
                    // outside it is reported.
                    statement.body.firstOrNull { it.name.keyword !in graphics }
                        ?.let { issue(it.name, "frame", "FRAME accepts drawing instructions") }
                    // Body instructions come before the FRAME instruction. Its duration defaults
                    // to four zero bytes.
                    emit(statement.body, ir)
                    append(
                        Bytecode.Op.FRAME,
                        if (args.isEmpty()) ByteArray(4) else time(1)
                    )
                }

                else -> issue(name, "opcode", "Unknown instruction")
            }
        }
    }

    /**
     * Names allowed inside FRAME. PRESENT, WAIT, sound and control instructions are not in the
     * set.
     */
    private val graphics = setOf(
        "CLEAR",
        "FILL",
        "PIXEL",
        "LINE",
        "RECT",
        "FILL_RECT",
        "CIRCLE",
        "FILL_CIRCLE",
        "TEXT",
        "SHIFT",
        "ROTATE",
        "FLIP",
        "INVERT",
        "MATRIX",
    )

    // Tracks the last known frame so RAW frames can be re-encoded as MONO or DELTA.
    private fun optimize(ir: List<Bytecode.Instruction>): List<Bytecode.Instruction> {
        // known holds 256 bytes, one per pixel, or null when no exact canvas state is tracked.
        val code = mutableListOf<Bytecode.Instruction>()
        var known: ByteArray? = null
        ir.forEach { instruction ->
            when (instruction.op) {
                Bytecode.Op.CLEAR,
                Bytecode.Op.FILL -> {
                    // A CLEAR or FILL right after another one replaces it entirely, so the earlier
                    // one is dropped.
                    if (code.lastOrNull()?.op in setOf(Bytecode.Op.CLEAR, Bytecode.Op.FILL)) code.removeAt(code.lastIndex)
                    known = ByteArray(256) { if (instruction.op == Bytecode.Op.CLEAR) 0 else instruction.data[0] }
                    code += instruction
                }

                Bytecode.Op.PIXEL -> {
                    // The pixel index is the value u gives for data position 1, times 16, plus the
                    // value for position 0. With no known frame, nothing is tracked.
                    known?.set(instruction.u(1) * 16 + instruction.u(0), instruction.data[2])
                    code += instruction
                }

                Bytecode.Op.RAW -> {
                    val keyframe = known
                    val deltas = keyframe?.indices?.filter { keyframe[it] != instruction.data[it] }
                    val monochrome = instruction.data.all { it == 0.toByte() || it == 0xFF.toByte() }
                    // A RAW frame identical to the known one is dropped, and known stays the same.
                    if (deltas?.isEmpty() == true) return@forEach
                    // Each changed pixel costs an index byte and a value byte, plus one count
                    // byte, so 3 changes give 7 bytes. Without a known frame the size is
                    // Int.MAX_VALUE, so DELTA is never chosen.
                    val deltaSize = deltas?.let { it.size * 2 + 1 } ?: Int.MAX_VALUE
                    code += when {
                        // MONO is chosen for frames made only of 0 and 0xFF bytes, unless a delta
                        // would take under 32 bytes.
                        monochrome && 32 <= deltaSize -> Bytecode.Instruction(Bytecode.Op.MONO,
                            ByteArray(32) { row ->
                                var value = 0
                                // Each output byte packs eight consecutive pixels with the first
                                // pixel in the highest bit, so 256 pixels fit in 32 bytes.
                                repeat(8) { bit -> value = (value shl 1) or if (instruction.data[row * 8 + bit].toInt() != 0) 1 else 0 }
                                value.toByte()
                            })

                        // A deltaSize below 256 allows at most 127 changes, so the count fits in
                        // one byte, and each index 0..255 fits in one byte too.
                        deltas != null && deltaSize < 256 -> Bytecode.Instruction(
                            Bytecode.Op.DELTA,
                            byteArrayOf(deltas.size.toByte()) + deltas.flatMap {
                                listOf(
                                    it.toByte(),
                                    instruction.data[it]
                                )
                            }.toByteArray()
                        )

                        else -> instruction
                    }
                    // A copy keeps later PIXEL updates to known from altering the data of a RAW
                    // instruction already placed in code.
                    known = instruction.data.copyOf()
                }

                Bytecode.Op.LOOP,
                Bytecode.Op.END,
                Bytecode.Op.LINE,
                Bytecode.Op.RECT,
                Bytecode.Op.FILL_RECT,
                Bytecode.Op.CIRCLE,
                Bytecode.Op.FILL_CIRCLE,
                Bytecode.Op.TEXT,
                Bytecode.Op.SHIFT,
                Bytecode.Op.ROTATE,
                Bytecode.Op.FLIP,
                Bytecode.Op.INVERT -> {
                    // These change pixels in ways not tracked here, and LOOP and END make the
                    // canvas depend on the path taken, so the known frame is discarded.
                    known = null; code += instruction
                }

                else -> code += instruction
            }
        }
        return code
    }
}
