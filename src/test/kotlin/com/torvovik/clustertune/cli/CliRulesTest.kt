/*
 * Checks the CLI's argument parsing and its reading of `am broadcast` output, with no device
 * involved. parseCliArgs turns a word list into CliCommand.Help or a CliCommand.Call. A Call holds
 * a dotted verb, the remaining words joined into one argument string, an optional revision and a
 * json flag. Every rejected input must throw CliUsageError, and its message is the exact text a
 * user sees. amBroadcastReply takes the whole output of `am broadcast`. It returns the quoted data
 * of the "Broadcast completed" line, or null when there is no complete data field.
 */
package com.torvovik.clustertune.cli

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CliRulesTest {
    /**
     * Spreads the varargs into a list, the form parseCliArgs takes.
     */
    private fun parse(vararg args: String) = parseCliArgs(args.toList())

    /**
     * Returns the message of the CliUsageError that parse must throw; assertThrows fails the test
     * if parse returns normally or throws another type.
     */
    private fun usage(vararg args: String) = assertThrows(CliUsageError::class.java) { parse(*args) }.message

    @Test
    fun parseCliArgsResolvesVerbsShortcutsAndOptions() {
        // No words, --json alone, the help verb, and -h after a verb all give Help rather than a
        // call.
        for (help in listOf(emptyArray(), arrayOf("--json"), arrayOf("help"), arrayOf("state", "-h"))) {
            assertEquals(CliCommand.Help, parse(*help))
        }
        // A bare group word resolves to its get verb, so "state" calls state.get.
        assertEquals(CliCommand.Call("state.get"), parse("state"))
        assertEquals(CliCommand.Call("device.get", json = true), parse("device.get", "--json"))
        // Words after the verb are joined with single spaces into one argument, so "large" "u"
        // becomes "large u"; --json may come last.
        assertEquals(CliCommand.Call("profile.apply", "large u", json = true), parse("profile", "apply", "large", "u", "--json"))
        // The revision is the Call's third value; the --if-revision=abc form is read like the
        // two-word form.
        assertEquals(CliCommand.Call("profile.apply", "stock", "abc"), parse("profile.apply", "stock", "--if-revision=abc"))
        // The revision is taken as given, even when it looks like an option.
        assertEquals(CliCommand.Call("tuning.set", "cpu0.max=1 gpu.max=2", "--json"), parse("--if-revision", "--json", "tuning", "set", "cpu0.max=1", "gpu.max=2"))
        // The package and its settings travel as one space-joined argument; the receiver splits
        // them.
        assertEquals(CliCommand.Call("app.set", "com.example.game autotune=60"), parse("app", "set", "com.example.game", "autotune=60"))
        assertEquals(CliCommand.Call("app.clear", "com.example.game"), parse("app", "clear", "com.example.game"))

        // An option not known to the parser is rejected, even on a valid verb.
        assertEquals("Unknown option --force", usage("state", "--force"))
        // --if-revision as the last word, with nothing after it, is a usage error.
        assertEquals("--if-revision needs a revision", usage("tuning", "set", "cpu0.max=1", "--if-revision"))
        assertEquals("Unknown command nope", usage("nope"))
        // A dotted verb of an unknown group is reported as typed.
        assertEquals("Unknown command nope.get", usage("nope.get"))
        // A known group with an unknown verb lists that group's commands in the message.
        assertEquals("Unknown command \"profile remove\". profile commands: profile list, profile apply", usage("profile", "remove"))
        // Each verb checks its own argument count; state.get takes none.
        assertEquals("state get takes no arguments", usage("state.get", "now"))
        assertEquals("profile apply needs a profile name or ID", usage("profile", "apply"))
        assertEquals("tuning set needs settings, for example cpu6.max=2.4GHz", usage("tuning", "set"))
        assertEquals("app set needs a package and a profile, settings or autotune=FPS", usage("app", "set", "com.example.game"))
        assertEquals("app clear needs one package name", usage("app", "clear", "a", "b"))
        // A revision given to any verb other than profile apply or tuning set is rejected.
        assertEquals("--if-revision applies only to profile apply and tuning set", usage("state", "--if-revision", "abc"))
    }

    @Test
    fun amBroadcastReplyTakesTheQuotedDataOfTheResultLine() {
        // The reply holds unescaped inner quotes, so the extraction must run to the line's final
        // quote, not stop at the first one after data=".
        val reply = """{"ok":true,"message":"say "hi""}"""
        // The leading "Broadcasting:" line is ignored; only the completion line is read.
        assertEquals(reply, amBroadcastReply("Broadcasting: Intent { flg=0x400000 }\nBroadcast completed: result=-1, data=\"$reply\"\n"))
        // An empty quoted data field gives an empty string, not null.
        assertEquals("", amBroadcastReply("Broadcast completed: result=0, data=\"\""))
        // A result line without a data field, or with an unterminated quote, gives null.
        assertNull(amBroadcastReply("Broadcast completed: result=0"))
        assertNull(amBroadcastReply("Broadcast completed: result=0, data=\""))
        // Error output with no completion line also gives null.
        assertNull(amBroadcastReply("Error: Bad component name: x\n"))
    }
}
