# Prints 1 when the Lark grammar in argv[1] parses argv[2] from its start rule, else 0.
import sys

from lark import Lark

try:
    with open(sys.argv[1]) as grammar:
        Lark(grammar.read(), start="start").parse(sys.argv[2])
    print(1)
except Exception:
    print(0)
