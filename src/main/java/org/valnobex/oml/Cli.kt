/*
 * Command-line entry: inspect decodes a bytecode file and lists its opcodes, while compile and
 * validate compile source text. When compiling yields no binary, each diagnostic is printed as
 * line:column code message and the process exits with status 1.
 */
package org.valnobex.oml

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption

fun main(args: Array<String>) {
    // Bad usage exits with status 2.
    if (args.size != 2 || args[0] !in setOf("compile", "validate", "inspect")) fail("Usage: oml compile|validate source.oml | oml inspect program.omb", 2)
    try { val file = File(args[1]); if (args[0] == "inspect") { require(file.length() <= Bytecode.MAX_SIZE); val program = Bytecode.decode(file.readBytes()); println("OMB 1, FPS ${program.fps}, ${program.instructions.size} instructions"); program.instructions.forEachIndexed { i, inst -> println("${i + 1} ${inst.op.name}") } } else {
        require(file.length() <= 256 * 1024); val out = OmlCompiler.compile(file.readText()); val binary = out.binary ?: run { out.diagnostics.forEach { System.err.println("${it.line}:${it.column} ${it.code} ${it.message}") }; kotlin.system.exitProcess(1) }
        // CREATE_NEW makes compile fail rather than overwrite an existing .omb file, and any
        // thrown exception exits with status 1.
        if (args[0] == "compile") { val target = file.resolveSibling(file.nameWithoutExtension + ".omb"); Files.write(target.toPath(), binary, StandardOpenOption.CREATE_NEW); println(target) } else println("OK, ${binary.size} bytes")
    } } catch (error: Exception) { fail(error.message, 1) }
}

private fun fail(message: String?, status: Int): Nothing { System.err.println(message); kotlin.system.exitProcess(status) }
